package com.ralviria.aicommunity

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    lateinit var app: AppState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = AppState(this)
        Reminders.channel(this)
        // A "screen" extra other than "home" replaces the back stack with home underneath it, so
        // going back from that screen lands on home.
        intent.getStringExtra("screen")?.let { if (it != "home") app.stack = listOf("home", it) }
        handleSend(intent)
        // The update check runs when none has been recorded (0) or the last one is over 6 hours
        // old: 6*60*60*1000 = 21,600,000 ms.
        if (System.currentTimeMillis() - app.prefs.lastUpdateCheck > 6*60*60*1000 || app.prefs.lastUpdateCheck == 0L) app.checkUpdates()
        setContent { Root(app) }
    }

    private fun handleSend(i: Intent?) {
        if (i?.action == Intent.ACTION_SEND && i.type?.startsWith("text/") == true) {
            val t = i.getStringExtra(Intent.EXTRA_TEXT)
            if (!t.isNullOrBlank()) app.sharedText = t
        }
    }
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later reads of `intent` see this one, not the launch intent.
        setIntent(intent)
        intent.getStringExtra("screen")?.let { if (it != "home") app.stack = listOf("home", it) }
        handleSend(intent)
        if (System.currentTimeMillis() - app.prefs.lastUpdateCheck > 6*60*60*1000 || app.prefs.lastUpdateCheck == 0L) app.checkUpdates()
    }

    override fun onDestroy() { super.onDestroy(); app.voice.shutdown() }
}
