/*
 * Covers the settings screens: theme and text size, language, PIN, wiping data, profiles and the
 * demo profile, encrypted backup, the morning alarm, the AI server test and voice. Tests act
 * through the UI and then check a.app state, a.app.prefs and side effects seen through Robolectric
 * shadows: alarms, activity results, content-resolver streams and TextToSpeech. open can preset
 * Prefs before launch. go changes screens through app.go instead of tapping.
 */
package com.ralviria.aicommunity

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.LayoutDirection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = AppRule()
    // Lets Compose's pending UI dispatch run before Robolectric drops the main queue; otherwise later tests never idle.

    private fun open(screen: String, prefs: Prefs.() -> Unit = {}) =
        launchReady(Intent(ctx, MainActivity::class.java).putExtra("screen", screen), prefs)
    /**
     * Switches screens through app.go without tapping, then idles so the new screen is composed
     * before the next lookup.
     */
    private fun go(a: MainActivity, screen: String) { a.app.go(screen); rule.waitForIdle() }
    private fun alarms(a: Activity) = shadowOf(a.getSystemService(AlarmManager::class.java)).scheduledAlarms
    /**
     * Matches any node exposing SetProgress, so slide needs exactly one slider on the current
     * screen.
     */
    private val slider = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)
    private fun slide(v: Float) = rule.onNode(slider).performSemanticsAction(SemanticsActions.SetProgress) { it(v) }
    /**
     * Reads the back button's layout info, which holds the density and direction its composition
     * actually got rather than what prefs say.
     */
    private fun applied() = rule.onNodeWithText("→ رجوع").fetchSemanticsNode().layoutInfo

    @Test fun themeTextSizeAndLanguageChangeWhatRootApplies() {
        val a = open("a11y")
        rule.onNodeWithText("فاتح").performClick()
        slide(1.5f)
        // The choice must reach both the live app state and the stored prefs.
        assertEquals(listOf("light", 1.5f, "light", 1.5f), listOf(a.app.theme, a.app.font, a.app.prefs.theme, a.app.prefs.fontScale))
        rule.onNodeWithText("حجم الخط: ١٥٠٪").assertExists()
        // The 1.5 setting shows as 150% and must be the font scale the UI really uses.
        assertEquals(1.5f, applied().density.fontScale)
        go(a, "language")
        assertEquals(LayoutDirection.Rtl, applied().layoutDirection)
        rule.onNodeWithText("English").performClick()
        assertEquals("en" to "en", a.app.lang to a.app.prefs.lang)
        assertEquals(LayoutDirection.Ltr, applied().layoutDirection)
    }

    @Test fun aPinSetInPrivacyLocksTheNextStart() {
        open("privacy")
        rule.onNode(hasSetTextAction()).performTextInput("12")
        // Two digits are not enough to enable save; the second input appends, making the PIN 1234.
        rule.onNodeWithText("حفظ").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("34")
        rule.onNodeWithText("حفظ").performClick()
        rule.onNodeWithText("التطبيق مقفول برمز.").assertExists()
        // A fresh launch reads the stored PIN and must come up locked.
        assertTrue(launch().app.locked)
        rule.onNodeWithText("فتح").assertExists()
    }

    @Test fun deleteAllAsksFirstThenEmptiesEveryTable() {
        val a = open("privacy")
        // One empty row goes into each table in Schema.tables, so every count starts at 1.
        Schema.tables.keys.forEach { a.app.db.insert(it, mapOf()) }
        rule.onNodeWithText("🗑 امسح كل بياناتي").performClick()
        rule.onNodeWithText("✖ إلغاء").performClick()
        // Cancel must leave every table untouched; only confirm empties them.
        assertTrue(Schema.tables.keys.all { a.app.db.count(it) == 1 })
        rule.onNodeWithText("🗑 امسح كل بياناتي").performClick()
        rule.onNodeWithText("✔ تأكيد").performClick()
        assertTrue(Schema.tables.keys.all { a.app.db.count(it) == 0 })
    }

    @Test fun aNewProfileStartsEmptyAndSwitchingBackShowsTheOldRows() {
        val a = open("account")
        a.app.db.insert("tasks", mapOf("title" to "مهمة البيت"))
        rule.onNode(hasSetTextAction() and hasText("شخصية جديدة")).performTextInput("الشغل")
        rule.onNodeWithText("➕ إضافة").performClick()
        assertEquals(listOf("main", "الشغل"), a.app.prefs.profiles)
        go(a, "tasks")
        // The new profile has its own empty tasks table, and switching back to main shows the old
        // row again.
        rule.onNodeWithText("مفيش حاجة لسه.").assertExists()
        go(a, "account")
        rule.onNodeWithText("main").performClick()
        go(a, "tasks")
        rule.onNodeWithText("مهمة البيت").assertExists()
    }

    @Test fun theDemoProfileFillsSampleDataAndTurningItOffReturnsToThePreviousProfile() {
        val a = open("account") { profiles = listOf("main", "الشغل"); profile = "الشغل" }
        a.app.db.insert("tasks", mapOf("title" to "تقرير الشغل"))
        // The only toggle on the account screen turns the demo profile on.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        assertEquals("demo", a.app.prefs.profile)
        // Demo data arrives with three alarms, and all of them must be gone once demo is turned
        // off.
        assertEquals(3, alarms(a).size)
        go(a, "tasks")
        rule.onNodeWithText("إرسال تقرير الأسبوع").assertExists()
        go(a, "account")
        rule.onNode(isToggleable()).performScrollTo().performClick()
        assertEquals("الشغل", a.app.prefs.profile)
        // Turning demo off also empties the demo database, not just switching away from it.
        assertEquals(0, Db(ctx, "demo").count("tasks"))
        assertTrue(alarms(a).isEmpty())
        go(a, "tasks")
        rule.onNodeWithText("تقرير الشغل").assertExists()
    }

    @Test fun anEncryptedExportComesBackOnlyWithItsPassphrase() {
        val a = open("backup")
        val db = a.app.db
        val task = db.insert("tasks", mapOf("title" to "مهمة"))
        val lid = db.insert("shopping_lists", mapOf("name" to "البيت"))
        db.insert("shopping_items", mapOf("list_id" to "$lid", "name" to "سكر"))
        val uri = Uri.parse("content://aic.test/backup.json")
        // Taps a button, then answers its pending activity-for-result with RESULT_OK and the test
        // uri, as a document picker would.
        fun pick(button: String) {
            rule.onNodeWithText(button).performClick()
            shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
            rule.waitForIdle()
        }
        val out = ByteArrayOutputStream()
        shadowOf(a.contentResolver).registerOutputStream(uri, out)
        rule.onNode(hasSetTextAction()).performTextInput("سر")
        pick("📤 صدّر لملف")
        rule.onNodeWithText("اتحفظت النسخة.").assertExists()
        val file = out.toString()
        // The export must begin with the encrypted-format marker.
        assertTrue(file.startsWith("AICENC1:"))
        // Changing tasks after the export lets the later checks tell a real restore apart from no
        // change.
        db.delete("tasks", task); db.insert("tasks", mapOf("title" to "جديدة"))
        fun import(pass: String, msg: String, text: String = file) {
            // A ByteArrayInputStream is used up once read, so each import registers a new one.
            shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(text.toByteArray()))
            rule.onNode(hasSetTextAction()).performTextReplacement(pass)
            pick("📥 رجّع نسخة")
            rule.onNodeWithText(msg).assertExists()
        }
        import("غلط", "كلمة السر غلط، ومحصلش أي تغيير.")
        import("", "الملف ده مش نسخة احتياطية من AI Community، ومحصلش أي تغيير.", "{\"app\":\"تاني\"}")
        assertEquals(listOf("جديدة"), db.list("tasks").map { it["title"] })
        import("سر", "رجعت ٣ عنصر.")
        assertEquals(listOf("مهمة"), db.list("tasks").map { it["title"] })
        assertEquals("$lid", db.list("shopping_items").single()["list_id"])
        assertEquals("البيت", db.get("shopping_lists", lid)!!["name"])
    }

    @Test fun theMorningAlarmFollowsTheChosenTimeAndStopsWhenOff() {
        val a = open("morning")
        val p = a.app.prefs
        rule.onNode(isToggleable()).performClick()
        // Switching on schedules exactly one alarm at Morning.nextFire, and each time change moves
        // that same alarm, so single() still holds.
        assertEquals(Morning.nextFire(p), alarms(a).single().triggerAtTime)
        rule.onNodeWithText("ساعة +").performClick()
        rule.onNodeWithText("دقايق −").performClick()
        assertEquals(8 to 25, p.morningHour to p.morningMinute)
        rule.onNodeWithText("الميعاد: ٨:٢٥").assertExists()
        assertEquals(Morning.nextFire(p), alarms(a).single().triggerAtTime)
        rule.onNode(isToggleable()).performClick()
        assertTrue(alarms(a).isEmpty())
    }

    @Test fun theAiTestButtonShowsTheServersReplyOrSaysThereIsNone() {
        // startStub gives a local stub and its port; finally destroys the stub even when an
        // assertion fails.
        val (server, port) = startStub("AiServer")
        try {
            open("ai")
            rule.onNode(hasSetTextAction()).performTextInput("http://localhost:$port/")
            rule.onNodeWithText("🧪 جرّب الخادم").performClick()
            // The reply arrives asynchronously, so the test polls the texts for up to 10 seconds.
            rule.waitUntil(10_000) { rule.texts().any { it.startsWith("(خادم تجريبي) وصلني سؤالك «أهلاً، إنت شغال؟»") } }
            // Nothing answers on port 1 here, so the no-reply message must appear.
            rule.onNode(hasSetTextAction()).performTextReplacement("http://localhost:1/")
            rule.onNodeWithText("🧪 جرّب الخادم").performClick()
            rule.waitUntil(10_000) { "مفيش رد من الخادم." in rule.texts() }
        } finally { server.destroy() }
    }

    @Test fun voiceSettingsWriteThePrefsAndTheSampleSpeaks() {
        val a = open("voiceset")
        rule.onNode(isToggleable()).performClick()
        slide(1.5f)
        // The toggle turns speech off and the slider sets speed 1.5, and both must be written to
        // prefs.
        assertEquals(false to 1.5f, a.app.prefs.speak to a.app.prefs.speed)
        rule.onNodeWithText("سرعة الكلام: ١.٥×").assertExists()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Completes the TextToSpeech setup by calling its stored init listener with SUCCESS, so
        // the sample button can speak.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        rule.onNodeWithText("▶️ اسمع عينة").performClick()
        assertEquals("أهلاً! ده صوتي بالسرعة دي.", tts.lastSpokenText)
    }
}
