/*
 * Sends the user's text as a JSON object with a message field, via POST, to the backend URL saved
 * in Prefs. It returns the reply field of the JSON response.
 */
package com.ralviria.aicommunity

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// ================= خادم الذكاء الخارجي (مسار اختياري) =================
object AiBackend {
    /** يعيد الرد أو null عند: عدم وجود خادم مضبوط / فشل / مهلة / رد فارغ */
    fun ask(ctx: Context, text: String): String? {
        val url = Prefs(ctx).backendUrl
        if (url.isBlank()) return null
        return try {
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                // A connect wait over 8 seconds or a read wait over 25 seconds throws, and the
                // catch turns that into null.
                requestMethod = "POST"; connectTimeout = 8000; readTimeout = 25000
                doOutput = true; setRequestProperty("Content-Type", "application/json")
            }
            c.outputStream.use { it.write(JSONObject().put("message", text).toString().toByteArray()) }
            if (c.responseCode !in 200..299) return null
            // optString gives an empty string when reply is missing, so ifBlank maps a missing
            // reply and a blank one both to null.
            val reply = JSONObject(c.inputStream.bufferedReader().readText()).optString("reply")
            reply.ifBlank { null }
        } catch (e: Exception) { null }
    }
}
