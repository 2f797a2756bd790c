@file:JvmName("MainActivityKt")

package com.ralviria.aicommunity

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Accessors for the remembered state of the onboarding screen
private fun setOnboardingInt(state: MutableState<Int>, i: Int) {
    state.value = i
}

private fun getOnboardingText(state: MutableState<String>): String {
    return state.value
}

private fun getOnboardingInt(state: MutableState<Int>): Int {
    return state.value
}

@Composable
fun Nav(app: AppState) {
    val ctx = LocalContext.current
    // The stack must never be empty, because last() throws on an empty list.
    val screen = app.stack.last()
    // System back pops a screen only when there is one below it. On the root screen it falls
    // through to the default back behaviour.
    BackHandler(enabled = app.stack.size > 1) { app.back() }
    // Modules are rebuilt only when app.version changes, not on every recomposition.
    val mods = remember(app.version) { modules(ctx) }
    val back: () -> Unit = { app.back() }
    when {
        screen == "home" -> if (app.easy) EasyHome(app) else Home(app)
        screen == "chat" -> ChatScreen(app, back)
        screen == "settings" -> Settings(app, back)
        screen == "reports" -> Reports(app, back)
        screen == "search" -> SearchScreen(app, back)
        screen == "history" -> HistoryScreen(app, back)
        screen == "notifs" -> NotifCenter(app, back)
        screen == "shopping" -> ShoppingLists(app, back)
        // The text after "shop:" must be a number, because toLong() throws otherwise.
        screen.startsWith("shop:") -> ShoppingDetails(app, screen.removePrefix("shop:").toLong(), back)
        screen == "planner" -> Planner(app, back)
        // "habits" is matched before the generic module lookup so that tapping a card checks it
        // in.
        screen == "habits" -> CrudScreen(app, mods["habits"]!!, back, onCard = { r ->
            checkIn(app, r)
            app.toast("تم تسجيل العادة النهارده")
        })
        screen == "language" -> LanguageSettings(app, back)
        screen == "voiceset" -> VoiceSettings(app, back)
        screen == "a11y" -> A11ySettings(app, back)
        screen == "privacy" -> PrivacySettings(app, back)
        screen == "backup" -> BackupScreen(app, back)
        screen == "account" -> AccountScreen(app, back)
        screen == "help" -> TextPage("المساعدة والدعم", HELP, back)
        screen == "about" -> TextPage("عن AI Community", ABOUT, back)
        screen == "ip" -> TextPage("حقوق الملكية الفكرية", IP, back)
        screen == "updates" -> UpdatesScreen(app, back)
        screen == "plans" -> TextPage("الخطط والاشتراكات", PLANS, back)
        screen == "ai" -> AiSettings(app, back)
        screen == "prayer" -> PrayerScreen(app, back)
        screen == "morning" -> MorningSettings(app, back)
        // Fixed screen names are tested first, so a module whose key equals one of them is never
        // reached.
        mods.containsKey(screen) -> CrudScreen(app, mods[screen]!!, back)
        else -> app.home()
    }
}

fun checkIn(app: AppState, h: Map<String, String>) {
    val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    val id = h["id"]!!.toLong()
    // At most one log per habit per day, so a repeat tap doesn't raise the streak twice.
    if (app.db.count("habit_log", "habit_id=? AND day=?", arrayOf(id.toString(), today)) > 0) return
    app.db.insert("habit_log", mapOf("habit_id" to id.toString(), "day" to today))
    val yest = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() - 86400000L))
    // The streak continues only if the last check-in was yesterday, for example "4" becomes "5".
    // Otherwise it resets to 1, and a non-numeric streak counts as 0.
    val st = (if (h["last"] == yest) (h["streak"]!!.toLongOrNull() ?: 0L) + 1 else 1L).toString()
    app.db.update("habits", id, mapOf("streak" to st, "last" to today))
}

@Composable
fun MicBubble(app: AppState, size: Int = 84) {
    // The icon scales with the bubble, so 84 gives about 38.2sp.
    Box(
        Modifier.size(size.dp).clip(CircleShape)
            .background(Brush.linearGradient(listOf(blue, violet)))
            // الضغط يفتح صفحة المحادثة
            .clickable { app.go("chat") },
        contentAlignment = Alignment.Center
    ) { Text("🎙️", fontSize = (size / 2.2).sp) }
}
