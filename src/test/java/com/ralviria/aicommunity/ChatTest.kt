package com.ralviria.aicommunity

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.content.pm.PackageManager
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule val rule = AppRule()
    private lateinit var a: MainActivity
    private val db get() = a.app.db

    private fun chat(prefs: Prefs.() -> Unit = {}) { a = launchReady(Intent(ctx, MainActivity::class.java).putExtra("screen", "chat"), prefs) }
    private fun say(t: String) { rule.onNode(hasSetTextAction()).performTextReplacement(t); rule.onNodeWithText("إرسال").performClick(); rule.waitForIdle() }
    private fun click(t: String) { rule.onNode(hasText(t) and hasClickAction()).performClick(); rule.waitForIdle() }
    /** Sends t and returns the assistant's reply, checking it is shown as a bubble. */
    private fun reply(t: String): String {
        say(t)
        val r = db.list("chats", "role='assistant'", limit = 1).single()["text"]!!
        rule.onNodeWithText(r).assertExists(); return r
    }
    private fun rows(t: String, where: String? = null) = db.list(t, where, order = "id")
    private fun col(t: String, c: String) = rows(t).map { it[c] }
    private val alarms get() = shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms.map { it.triggerAtTime }
    private fun tts() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).also { it.onInitListener.onInit(TextToSpeech.SUCCESS) }
    private fun share(t: String) = Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, t)

    @Test fun aMemoryIsSavedOnlyWhenConfirmed() {
        chat()
        say("افتكر إن عيد ميلاد أمي ٣ مايو")
        rule.onNodeWithText("إلغاء").assertExists()
        assertEquals(0, db.count("memories"))
        click("تأكيد")
        assertEquals(listOf("عيد ميلاد أمي ٣ مايو"), col("memories", "value"))
        rule.onNodeWithText("إلغاء").assertDoesNotExist()
        say("افتكر إن أبويا بيحب الشاي"); say("لا")
        rule.onNodeWithText("إلغاء").assertDoesNotExist()
        say("افتكر إن الجراج رقم ٤"); say("صباح الخير"); say("تأكيد")
        assertEquals(1, db.count("memories"))
    }

    @Test fun remindersAndEventsScheduleAlarmsAndDeletingTheLastReminderCancelsIt() {
        chat()
        say("فكرني بعد ساعتين مكالمة ماما")
        val r = rows("reminders").single()
        val at = r["at"]!!.toLong()
        assertEquals("مكالمه ماما", r["title"])
        assertTrue(r["created"]!!.toLong() + 7_200_000 - at in 0..5_000)
        assertEquals(listOf(at), alarms)
        assertTrue(reply("فكرني مكالمة بابا").contains("امتى"))
        assertEquals(1, db.count("reminders"))
        say("فكرني اشتري عيش بعد ساعه")
        assertEquals("اشتري عيش", rows("reminders").last()["title"])
        say("امسح آخر تذكير"); click("تأكيد")
        say("عندي اجتماع بعد ساعتين")
        val start = rows("events").single().let { assertEquals("اجتماع", it["title"]); it["start"]!!.toLong() }
        val pre = rows("reminders", "title='موعد: اجتماع'").single()["at"]!!.toLong()
        assertEquals(start - 30 * 60_000L, pre)
        assertEquals(setOf(at, pre), alarms.toSet())
        say("امسح آخر تذكير"); click("تأكيد")
        assertEquals(listOf(r["id"]), col("reminders", "id"))
        assertEquals(listOf(at), alarms)
    }

    @Test fun typedCommandsSaveARowOfTheirKind() {
        chat()
        say("اعمل قائمة مشتريات لبن وسكر وأرز")
        val list = rows("shopping_lists").single()["id"]
        assertEquals(listOf("لبن", "سكر", "ارز"), rows("shopping_items", "list_id=$list").map { it["name"] })
        say("سجل إني دفعت ١٠٠ جنيه مواصلات"); say("قبضت ٥٠٠٠ جنيه مرتب")
        assertEquals(listOf(listOf("expense", "100", "مواصلات"), listOf("income", "5000", "مرتب")),
            rows("expenses").map { listOf(it["kind"], it["amount"], it["title"]) })
        say("صرفت ٥٠ جنيه على الأكل")
        assertEquals("الاكل", rows("expenses").last()["title"])
        say("اكتب ملاحظة: الباسورد في الدرج")
        assertEquals(listOf("الباسورد في الدرج"), col("notes", "body"))
        say("ضيف مهمة تجديد الرخصة")
        assertEquals(listOf("تجديد الرخصه"), col("tasks", "title"))
        say("ضيف مهمة عاجلة ادفع الكهربا")
        assertEquals(listOf("medium", "urgent"), col("tasks", "priority"))
        say("ضيف عادة المشي")
        assertEquals(listOf("المشي"), col("habits", "name"))
        say("هدف جديد قراية ١٢ كتاب")
        assertEquals(listOf("قرايه 12 كتاب"), col("goals", "title"))
        say("اكتب ملاحظة: رقم السباك")
        say("امسح الملاحظة"); click("تأكيد")
        say("امسح الملاحظة"); click("تأكيد")
        assertEquals(listOf("1", "1"), col("notes", "trashed"))
    }

    @Test fun readingCommandsAnswerFromTheSavedData() {
        chat()
        val noon = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0) }
        db.insert("tasks", mapOf("title" to "تجديد الرخصه", "status" to "new", "due" to "0"))
        db.insert("notes", mapOf("title" to "الباسورد", "body" to "في الدرج", "trashed" to "0"))
        db.insert("events", mapOf("title" to "اجتماع الفريق", "start" to "${noon.timeInMillis}", "end" to "${noon.timeInMillis + 3_600_000}"))
        reply("إيه اللي عندي النهارده").let { assertTrue(it, "اجتماع الفريق" in it && "تجديد الرخصه" in it) }
        assertTrue(reply("رتب يومي").contains("— موعد: اجتماع الفريق"))
        assertTrue(reply("رتب الأسبوع").contains("${Ar.dayLabel[noon.get(Calendar.DAY_OF_WEEK)]}: اجتماع الفريق\n"))
        assertTrue(reply("المهام الناقصة").contains("• تجديد الرخصه"))
        assertTrue(reply("اقرا الملاحظات").contains("الباسورد: في الدرج"))
        assertTrue(reply("دور على الرخصة").contains("[مهمة] تجديد الرخصه"))
    }

    @Test fun greetingsEmptyInputAndUnknownPhrasesWithAndWithoutTheAiServer() {
        chat { backendUrl = "http://localhost:1/" }
        say("   ")
        assertEquals(0, db.count("chats"))
        rule.onNodeWithText("أمرك يا باشا!", substring = true).assertExists()
        assertTrue(reply("صباح الخير").startsWith("أهلاً بيك!"))
        assertTrue(reply("احكيلي نكتة حلوة").startsWith("مفهمتش"))
        val (p, port) = startStub("AiServer")
        try {
            a.app.prefs.backendUrl = "http://localhost:$port/"
            assertEquals("(خادم تجريبي) وصلني سؤالك «احكيلي نكتة جديدة»: 3 كلمة، وأطولها «احكيلي».", reply("احكيلي نكتة جديدة"))
        } finally { p.destroy() }
    }

    @Test fun micAsksForPermissionThenShowsTheRecogniserErrorAndRepliesAreSpokenOnlyWhenSpeakIsOn() {
        chat { speak = true }
        val tts = tts()
        click("🎙️")
        val req = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), req.requestedPermissions.toList())
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)); rule.waitForIdle()
        rule.onNodeWithText("من غير إذن الميكروفون مقدرش أسمعك. تقدر تكتب الأمر.").assertExists()
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click("🎙️")
        rule.onNodeWithText("التعرف على الصوت مش متاح على الجهاز ده. اكتب الأمر.").assertExists()
        assertEquals(reply("صباح الخير"), tts.lastSpokenText)
        a.app.prefs.speak = false; tts.clearLastSpokenText()
        reply("المهام الناقصة")
        assertNull(tts.lastSpokenText)
    }

    @Test fun sharedTextBecomesANoteATaskOrSpeechAndDismissingDropsIt() {
        a = launchReady(share("رقم السباك 0100"))
        val tts = tts()
        fun again(t: String) { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(a, share(t)); rule.waitForIdle() }
        fun gone() = rule.onNodeWithText("📤 النص جاهز").assertDoesNotExist()
        rule.onNodeWithText("📤 النص جاهز").assertExists()
        click("📓 نوت"); gone()
        assertEquals(listOf("رقم السباك 0100"), col("notes", "body"))
        again("اتصل بالبنك"); click("🎯 ريل"); gone()
        assertEquals(listOf("اتصل بالبنك"), col("tasks", "title"))
        again("اقرا ده بصوت"); click("🎧 صوت"); gone()
        assertEquals("اقرا ده بصوت", tts.lastSpokenText)
        again("مش محتاجه"); rule.onNodeWithText("مش محتاجه").assertExists()
        Espresso.pressBack(); rule.waitForIdle(); gone()
        assertEquals(listOf(1, 1, null), listOf(db.count("notes"), db.count("tasks"), a.app.sharedText))
    }
}
