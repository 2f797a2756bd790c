package com.ralviria.aicommunity

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun HistoryScreen(app: AppState, back: () -> Unit) {
    // Bumped to force the chat list to be reloaded from the database.
    var tick by remember { mutableStateOf(0) }
    var query by remember { mutableStateOf("") }
    val ctx = LocalContext.current
    // Recomputed only when tick or query changes. A blank query applies no filter; otherwise it is
    // bound as "%query%", so "ab" matches any text containing "ab". At most 200 rows come back,
    // highest id first.
    val rows = remember(tick, query) {
        app.db.list("chats", if (query.isBlank()) null else "text LIKE ?",
            if (query.isBlank()) null else arrayOf("%$query%"), "id DESC", 200)
    }
    Column(Modifier.fillMaxSize()) {
        Title("💬 سجل المحادثات", back) {
            // chatClear leaves query unchanged, so without the tick bump the cached rows would
            // still be shown.
            TextButton(onClick = { app.chatClear(); tick++ }) { Text("مسح الكل") }
        }
        OutlinedTextField(query, { query = it }, placeholder = { Text("🔍 بحث") },
            singleLine = true, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp))
        LazyColumn(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(rows) { h ->
                Card {
                    Column(Modifier.padding(10.dp)) {
                        // The preview is cut to 200 characters and 4 lines, while sharing still
                        // sends the full text.
                        Text(h["text"].orEmpty().take(200), maxLines = 4, overflow = TextOverflow.Ellipsis)
                        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            TextButton(onClick = {
                                val intent = Intent(Intent.ACTION_SEND).apply {
                                    type = "text/plain"; putExtra(Intent.EXTRA_TEXT, h["text"].orEmpty())
                                }
                                ctx.startActivity(Intent.createChooser(intent, "مشاركة/نسخ"))
                            }) { Text("📤 نسخ/مشاركة") }
                        }
                    }
                }
            }
        }
        // Also shown when a search matches nothing, not only after clearing.
        if (rows.isEmpty()) Text("مفيش محادثات.", color = Color.Gray, modifier = Modifier.padding(16.dp))
    }
}
