package com.ralviria.aicommunity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lists pending and done reminders in a scrollable column.
@Composable fun NotifCenter(app: AppState, back: () -> Unit) {
    // Only the 30 earliest pending reminders load, soonest first, so later ones stay hidden until
    // earlier ones are done or postponed.
    val pending = app.db.list("reminders", "done=0", null, "at ASC", 30)
    // Done reminders are capped at 15, most recent first; "done" is stored as "0" or "1".
    val done = app.db.list("reminders", "done=1", null, "at DESC", 15)
    // Padding comes after verticalScroll, so it scrolls with the content instead of staying fixed
    // around the viewport.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Title("🔔 مركز الإشعارات", back)
        Text("جاية", fontWeight = FontWeight.Bold)
        if (pending.isEmpty()) Text("مفيش", color = Color.Gray)
        for (r in pending) Card(Modifier.fillMaxWidth()) {
            // A pending row without a title throws here and stops the whole screen.
            Text(r["title"]!!)
            Text(dtText(r["at"]), color = Color.Gray, fontSize = 12.sp)
            Row {
                // Marks the reminder as done
                TextButton({ app.db.update("reminders", mapOf("done" to "1"), "id=?", arrayOf(r["id"]!!)) }) { Text("✅ تم") }
                // Postpones the reminder by one day
                TextButton({ app.db.update("reminders", mapOf("at" to (r["at"]!!.toLong() + 86_400_000L).toString()), "id=?", arrayOf(r["id"]!!)) }) { Text("⏰ بكرة") }
            }
        }
        Text("اللي فات", fontWeight = FontWeight.Bold)
        for (r in done) Text("✔ ${r["title"]}", color = Color.Gray)
        Spacer(Modifier.height(10.dp))
        Text("أنواع الإشعارات الحالية: التذكيرات والمواعيد والمستندات. الباقي (الأسرة والعادات والالتزامات المالية) بيتضاف مع المزامنة والتذكير الذكي.", color = Color.Gray, fontSize = 12.sp)
    }
}
