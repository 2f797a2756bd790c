package com.ralviria.aicommunity

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

@Composable
fun ChatScreen(app: AppState, onBack: () -> Unit) {
    val ctx = LocalContext.current
    var input by remember { mutableStateOf("") }
    // Only the first composition reads the database. It loads the newest 30 rows by descending id,
    // then reverses them so the oldest appears first. A row without "role" or "text" throws.
    var msgs by remember { mutableStateOf(app.db.list("chats", orderBy = "id DESC", limit = 30).reversed().map { it["role"]!! to it["text"]!! }) }
    var pending by remember { mutableStateOf<ActionResult?>(null) }
    var listening by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // Sends a command to the assistant and records both sides of the exchange.
    fun run(text: String) {
        val t = text.trim()
        // Blank or whitespace-only input does nothing, and the field is not cleared.
        if (t.isEmpty()) return
        input = ""
        msgs = msgs + ("user" to t)
        // The previous pending action goes to the assistant with the new text, so a reply like
        // "تأكيد" or "لا" can answer it.
        val r = app.assistant.handle(t, pending)
        // A result is kept only while it still needs confirmation. Any other reply clears it and
        // hides the confirm row.
        pending = r.takeIf { it.needsConfirm }
        msgs = msgs + ("assistant" to r.reply)
    }

    // This callback runs only after the permission dialog. On a grant it starts listening the same
    // way mic() does.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            listening = true
            app.voice.listen(onPartial = { input = it }, onResult = {
                listening = false; input = it
                run(it)
            }, onError = { listening = false; msgs = msgs + ("assistant" to "معلش ما سمعتكش كويس. جرّب تاني.") })
        } else msgs = msgs + ("assistant" to "من غير إذن الميكروفون مقدرش أسمعك. تقدر تكتب الأمر.")
    }
    fun mic() {
        // Tapping while listening stops recognition instead of starting a second session.
        if (listening) { app.voice.stop(); listening = false; return }
        val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            listening = true
            app.voice.listen(onPartial = { input = it }, onResult = {
                listening = false; input = it
                run(it)
            }, onError = { listening = false; msgs = msgs + ("assistant" to "معلش ما سمعتكش كويس. جرّب تاني.") })
        } else permLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
    // Keyed on the message count, so it scrolls to the last item whenever a message is added.
    LaunchedEffect(msgs.size) { if (msgs.isNotEmpty()) listState.animateScrollToItem(msgs.size - 1) }

    Column(Modifier.fillMaxSize().imePadding()) {
        // Voice input is stopped before leaving so it does not keep writing into this screen's
        // state.
        Title("🎙️ المساعد الذكي", { app.voice.stop(); onBack() }) {
            TextButton({ app.voice.stop() }) { Text("إيقاف") }
        }
        LazyColumn(Modifier.weight(1f).padding(horizontal = 12.dp), state = listState,
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (msgs.isEmpty()) item {
                Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    Text("أمرك يا باشا! تقدر تقول صوتياً أو تكتب:\n" +
                        "• \"زوّد مخزون القرش 4 كرتونة\" / \"المبيعات حالياً؟\"\n" +
                        "• \"إيه المستحق م كريم؟ واحسبله فايدة شهر\"\n" +
                        "• \"فهرسلي كريم من الدور 9 ديسكتوب\"\n" +
                        "• \"افتح حصتي\" \u2022 \"ابعتلهم تذكير واتساب\"", Modifier.padding(14.dp), color = slate)
                }
            }
            items(msgs.size) { i -> val m = msgs[i]
                val mine = m.first == "user"
                Card(colors = CardDefaults.cardColors(containerColor = if (mine) indigo else Color.White),
                    modifier = Modifier.fillMaxWidth().wrapContentWidth(if (mine) Alignment.End else Alignment.Start).widthIn(max = 320.dp)) {
                    Text(m.second, Modifier.padding(12.dp), color = if (mine) Color.White else slate)
                } }
        }
        pending?.let {
            Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons send fixed words through run(), so they are handled like typed
                // replies to the pending action.
                Button({ run("تأكيد") }) { Text("تأكيد") }
                OutlinedButton({ run("لا") }) { Text("إلغاء") }
            }
        }
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            FilledIconButton(onClick = { mic() }, Modifier.size(52.dp),
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = if (listening) Color(0xFFE53935) else violet)) {
                Text(if (listening) "⏺" else "🎙️", fontSize = 22.sp)
            }
            Spacer(Modifier.width(8.dp))
            OutlinedTextField(input, { input = it }, Modifier.weight(1f),
                placeholder = { Text(if (listening) "بسمعك…" else "اكتب أمرك…") }, maxLines = 3)
            TextButton({ run(input) }) { Text("إرسال") }
        }
    }
}
