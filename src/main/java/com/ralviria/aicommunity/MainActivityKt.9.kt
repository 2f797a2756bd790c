package com.ralviria.aicommunity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.text.isNotBlank

// Planner screen: each button sends a planning request to the engine and
// the reply is shown in a card below the buttons.
@Composable
fun Planner(app: AppState, back: () -> Unit) {
    // Holds only the latest reply. Plain remember keeps it across recompositions but not across
    // configuration changes, so a rotation clears it.
    var out by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Title("🧭 المخطط الذكي", back)
        Text("المخطط بيقترح جدول من مهامك ومواعيدك الحقيقية. مبيحركش ولا يلغي أي موعد من غير موافقتك.", color = Color.Gray)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The engine is called directly inside the click handler and its message is read at
            // once, so each press blocks until handle returns and replaces the previous reply.
            Button({ out = app.engine.handle("رتب يومي").message }) { Text("اقترح يوميتي") }
            Button({ out = app.engine.handle("جدول للاسبوع الجاي").message }) { Text("أسبوعك") }
            Button({ out = app.engine.handle("ايه الحاجات اللي لسه مخلصتهاش").message }) { Text("المتأخر؟") }
        }
        // A blank reply hides the card rather than showing an empty one.
        if (out.isNotBlank()) Card(Modifier.fillMaxWidth()) { Text(out) }
    }
}
