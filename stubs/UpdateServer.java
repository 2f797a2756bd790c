// Stand-in for the app's update server (Update.url), which can't be had here. Not the real service:
// it publishes /update.json for one file (its size and SHA-256 computed from the file) and serves the
// file itself at /app.apk, on this machine only (127.0.0.1).
// Start: java stubs/UpdateServer.java [port] [file] [code] [version] [change ...]
//   defaults: 8091, stubs/sample-update.apk, 7, 0.6.0, two sample change lines.
// Point the app at it with -Daic.updateUrl=http://localhost:8091/update.json
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        Path file = Path.of(args.length > 1 ? args[1] : "stubs/sample-update.apk");
        String code = args.length > 2 ? args[2] : "7";
        String version = args.length > 3 ? args[3] : "0.6.0";
        StringBuilder changes = new StringBuilder();
        if (args.length > 4) for (int i = 4; i < args.length; i++) changes.append(changes.length() > 0 ? "," : "").append(quote(args[i]));
        else changes.append(quote("تحسينات في فهم الأوامر")).append(',').append(quote("إصلاحات صغيرة"));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/update.json", ex -> {
            byte[] bytes = Files.readAllBytes(file);
            String json = "{\"code\":" + Integer.parseInt(code) + ",\"version\":" + quote(version) + ",\"size\":" + bytes.length
                + ",\"changes\":[" + changes + "],\"url\":\"app.apk\",\"sha256\":\"" + sha256(bytes) + "\"}";
            send(ex, 200, json.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        });
        server.createContext("/app.apk", ex -> send(ex, 200, Files.readAllBytes(file), "application/vnd.android.package-archive"));
        server.start();
        System.out.println("Update stand-in on http://localhost:" + port + "/update.json serving " + file);
    }

    static void send(com.sun.net.httpserver.HttpExchange ex, int status, byte[] body, String type) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    static String sha256(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String quote(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
