package com.ralviria.aicommunity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The EasyHome home screen: a greeting, a hint line and a column of navigation buttons.
@Composable
fun EasyHome(app: AppState) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // Keyed on Unit, so the greeting is spoken once each time this screen enters composition, not
    // on every recomposition. Leaving and coming back speaks it again.
    LaunchedEffect(Unit) { app.voice.speak("أهلاً بيك، تحب أساعدك في إيه النهارده؟") }
    // Padding comes after verticalScroll, so it sits inside the scrolling content and scrolls with
    // the buttons. Scrolling keeps all six buttons reachable on short screens.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The name is added only when it has a non-whitespace character, so an empty or all-space
        // name shows the bare greeting.
        Text("أهلاً بيك" + (if (app.prefs.userName.isNotBlank()) " يا " + app.prefs.userName else ""),
            fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text("اضغط مطوّل على أي زرار وهقولك بيعمل إيه", color = Color.Gray)

        EasyHomeBig(app, "اتكلم معايا", "🎙️", "اضغط واتكلم، وأنا أنفذ اللي تطلبه") { app.go("chat") }
        EasyHomeBig(app, "تذكيراتي", "⏰", "بتشوف التذكيرات اللي جاية") { app.go("reminders") }
        EasyHomeBig(app, "مهامي", "✅", "بتشوف المهام اللي عليك") { app.go("tasks") }
        EasyHomeBig(app, "المشتريات", "🛒", "قوائم الحاجات اللي هتشتريها") { app.go("shopping") }
        EasyHomeBig(app, "مواعيدي", "📅", "المواعيد القادمة") { app.go("events") }
        EasyHomeBig(app, "الإعدادات", "⚙️", "تغيير الشكل والصوت والوضع") { app.go("settings") }
    }
}
