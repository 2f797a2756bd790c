/*
 * Holds the Compose-observable app state and the actions that change it: navigation between
 * screens, settings seeded once from Prefs, profile switching and the self-updater. db and engine
 * are replaced together whenever the profile changes, and version is bumped so screens reload.
 * Update work runs on plain threads and posts every state change back through a main-looper
 * Handler.
 */
package com.ralviria.aicommunity

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class AppState(val ctx: Context) {
    val prefs = Prefs(ctx)
    var db by mutableStateOf(Db(ctx, prefs.profile))
    var engine = Engine(ctx, db)
    val voice = Voice(ctx, prefs)

    /**
     * Navigation stack of screen keys where the last entry is the visible screen; back never pops
     * the final entry.
     */
    var stack by mutableStateOf(listOf("home"))
    var theme by mutableStateOf(prefs.theme)
    var font by mutableStateOf(prefs.fontScale)
    var easy by mutableStateOf(prefs.easy)
    var lang by mutableStateOf(prefs.lang)
    /**
     * Starts locked whenever a PIN hash is stored.
     */
    var locked by mutableStateOf(prefs.pinHash.isNotEmpty())
    var onboarded by mutableStateOf(prefs.onboarded)
    var version by mutableStateOf(0)  // bump to refresh screens after a write

    var sharedText by mutableStateOf<String?>(null)

    // --- own updater ---
    var updateInfo by mutableStateOf<UpdateInfo?>(null)
    var updateState by mutableStateOf("idle")   // idle | checking | available | uptodate | error
    var updateMsg by mutableStateOf("")
    var updateProgress by mutableStateOf(-1)   // -1 idle, otherwise download progress
    var updateDismissed by mutableStateOf(false)

    private val ui = Handler(Looper.getMainLooper())

    fun checkUpdates(manual: Boolean = false) {
        // Repeat calls are ignored while a check is still running.
        if (updateState == "checking") return
        updateState = "checking"; updateMsg = ""
        Thread {
            try {
                val info = Update.fetchInfo()
                // Only a strictly higher server code counts: 7 against an installed 6 is
                // available, while 6 against 6 is uptodate.
                val avail = info.code > BuildConfig.VERSION_CODE
                prefs.lastUpdateCheck = System.currentTimeMillis()
                ui.post {
                    updateInfo = if (avail) info else null
                    updateState = if (avail) "available" else "uptodate"
                    if (!avail) updateMsg = "إنت على آخر إصدار (0.5.0)."
                    // Found something new -> tell the user
                    if (avail) { updateDismissed = false; Update.notify(ctx, info) }
                }
            } catch (e: Exception) {
                ui.post {
                    updateState = "error"
                    updateMsg = "مش قادر أوصل لسيرفر التحديثات: ${e.message ?: "خطأ شبكة"}"
                    // Only a manual check raises a toast on failure; background checks just set
                    // the error state.
                    if (manual) toast(updateMsg)
                }
            }
        }.start()
    }

    fun downloadUpdate() {
        val info = updateInfo ?: return
        // A progress of -1 means idle, so a second tap during a download is ignored; after a
        // successful hand-off to the installer, progress keeps its last value.
        if (updateProgress >= 0) return                                // already downloading
        updateProgress = 0; updateMsg = ""
        Thread {
            try {
                // The progress callback fires on the download thread, so each value is posted to
                // the main thread.
                val f = Update.download(ctx, info) { p -> ui.post { updateProgress = p } }
                ui.post {
                    updateMsg = "الملف نزل ومطابق للبصمة. جاري فتح المثبّت…"
                    try { Update.install(ctx, f) }
                    catch (e: Exception) { updateProgress = -1; updateMsg = "الملف نزل في كاش التطبيق لكن مش قادر أفتح المثبّت: ${e.message ?: ""}" }
                }
            } catch (e: Exception) {
                ui.post { updateProgress = -1; updateMsg = "فشل التحميل: ${e.message ?: "خطأ شبكة"}" }
            }
        }.start()
    }

    fun go(s: String) { stack = stack + s }
    fun back() { if (stack.size > 1) stack = stack.dropLast(1) }
    fun home() { stack = listOf("home") }
    fun toast(s: String) = Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show()

    /** Deletes the profile's chat history (HistoryScreen's "مسح الكل"). */
    fun chatClear() { db.writableDatabase.delete("chats", null, null) }

    /** What ShareInDialog's buttons do with the shared text: a note, read aloud, or kept as a task ("reel"). */
    fun shareIn(kind: String) {
        // Does nothing without shared text, and an unknown kind is ignored; only the voice case
        // clears sharedText here.
        val t = sharedText ?: return
        when (kind) {
            "text" -> SaveNoteAction(this, t)()
            "voice" -> { voice.speak(t); sharedText = null }
            "reel" -> SaveTaskAction(this, t)()
        }
    }

    // --- demo profile: one-tap sandbox that auto-wipes before entering ---
    val demoOn: Boolean get() = prefs.profile == "demo"
    var demo: Boolean
        get() = demoOn
        /**
         * The setter gets its own JVM name because its default name, setDemo(Boolean), would clash
         * with the function below.
         */
        @JvmName("switchDemo") set(v) = setDemo(v)
    fun setDemo(on: Boolean) {
        if (on == demoOn) return
        if (on) {
            prefs.prevProfile = prefs.profile              // remember where the user was
            // Clears every schema table through a separate demo connection, up to 100000 rows per
            // table, before the current db is closed and the demo one is opened.
            Db(ctx, "demo").let { d -> Schema.tables.keys.forEach { n ->
                d.list(n, limit = 100000).forEach { d.delete(n, it["id"]!!.toLong()) } }; d.close() }
            prefs.profile = "demo"; db.close(); db = Db(ctx, "demo"); engine = Engine(ctx, db)
            // Seeding runs only after db points at the freshly emptied demo database.
            Demo.seed(this); version++; home()
        } else {
            val wipe = Db(ctx, "demo")
            // Reminders stored in the demo profile are cancelled before their rows are deleted,
            // because their ids are read from those rows.
            wipe.list("reminders").forEach { Reminders.cancel(ctx, it["id"]!!.toLong()) }
            Schema.tables.keys.forEach { n -> wipe.list(n, limit = 100000).forEach { wipe.delete(n, it["id"]!!.toLong()) } }; wipe.close()
            switchProfile(prefs.prevProfile.ifBlank { "main" })   // head back to the real data
        }
    }

    fun switchProfile(p: String) {
        // The old db is closed before it is replaced, engine is rebuilt on the new db, and
        // navigation resets to home.
        prefs.profile = p; db.close(); db = Db(ctx, p); engine = Engine(ctx, db); version++; home()
    }
}
