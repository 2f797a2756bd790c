/*
 * Exercises the history, search, reports, planner and notification-centre screens. Each test seeds
 * rows through its own Db(ctx, "main") before opening the screen, so the first load already shows
 * them and no refresh is needed. The tests then act through the UI and assert on the visible texts
 * and on that same database. Reminder alarms are checked through the shadow AlarmManager, filtered
 * down to ReminderReceiver.
 */
package com.ralviria.aicommunity

import android.app.AlarmManager
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val rule = AppRule()

    /**
     * Lazy, so it is created on first use inside a test; it opens the "main" database that the
     * screens read here.
     */
    private val db by lazy { Db(ctx, "main") }
    private fun open(screen: String) = launchReady(Intent(ctx, MainActivity::class.java).putExtra("screen", screen))
    /**
     * Formats the date monthsBack months before today as yyyy-MM-dd, the form written to the
     * expenses "day" column.
     */
    private fun day(monthsBack: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .format(Calendar.getInstance().apply { add(Calendar.MONTH, -monthsBack) }.time)

    @Test fun historyListsFiltersAndClearsChats() {
        val chats = listOf("اشتريت عيش", "موعد الدكتور بكرة", "فاتورة الكهربا")
        chats.forEach { db.insert("chats", mapOf("role" to "user", "text" to it)) }
        open("history")
        assertTrue(rule.texts().containsAll(chats))
        rule.onNode(hasSetTextAction()).performTextInput("الدكتور")
        // There is one share button per visible chat, so the count shows how many chats pass the
        // filter.
        rule.onAllNodesWithText("📤 نسخ/مشاركة").assertCountEquals(1)
        rule.onNodeWithText("موعد الدكتور بكرة").assertExists()
        rule.onNode(hasSetTextAction()).performTextReplacement("")
        rule.onAllNodesWithText("📤 نسخ/مشاركة").assertCountEquals(3)
        rule.onNodeWithText("مسح الكل").performClick()
        // The rows must vanish from the screen as well as from the table.
        assertTrue(rule.texts().none { it in chats })
        assertEquals(0, db.count("chats"))
    }

    @Test fun searchFindsANoteByAWordOrSaysNothingMatched() {
        db.insert("notes", mapOf("title" to "وصفة الكشري", "body" to "عدس ورز ومكرونة"))
        open("search")
        rule.onNode(hasSetTextAction()).performTextInput("مكرونة")
        // A result starts with its kind label, followed by the note title.
        assertEquals(listOf("ملاحظة", "وصفة الكشري"), rule.texts().dropWhile { it != "ملاحظة" }.take(2))
        rule.onNode(hasSetTextAction()).performTextReplacement("بيتزا")
        rule.onNodeWithText("مفيش نتائج.").assertExists()
        rule.onNodeWithText("وصفة الكشري").assertDoesNotExist()
    }

    @Test fun reportsTotalOnlyThisMonth() {
        // Worked example: this month gives income 5000, expenses 1200 + 300 = 1500 and net 3500;
        // last month's 999 and 700 must be left out.
        for ((kind, amount, d) in listOf(Triple("income", "5000", day(0)), Triple("expense", "1200", day(0)),
                Triple("expense", "300", day(0)), Triple("expense", "999", day(1)), Triple("income", "700", day(1))))
            db.insert("expenses", mapOf("title" to "x", "kind" to kind, "amount" to amount, "day" to d))
        open("reports")
        rule.onNodeWithText("دخل: ٥٠٠٠ ج\nمصروف: ١٥٠٠ ج\nالصافي: ٣٥٠٠ ج\nديون عليك: ٠ ج · مستحق ليك: ٠ ج").assertExists()
    }

    @Test fun plannerButtonsShowDayWeekAndOpenTasks() {
        val tomorrowNoon = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1); set(Calendar.HOUR_OF_DAY, 12) }
        db.insert("tasks", mapOf("title" to "مكالمة البنك", "priority" to "low", "status" to "todo"))
        db.insert("tasks", mapOf("title" to "تقرير الشغل", "priority" to "urgent", "status" to "todo", "due" to "${tomorrowNoon.timeInMillis}"))
        db.insert("tasks", mapOf("title" to "مهمة خلصت", "status" to "done"))
        open("planner")
        fun plan(button: String, head: String): String {
            rule.onNodeWithText(button).performClick()
            // Every plan text must leave out the done task.
            return rule.texts().single { it.startsWith(head) }.also { assertFalse(it.contains("مهمة خلصت")) }
        }
        val day = plan("اقترح يوميتي", "ده اقتراح ليومك").lines()
        // Next quarter-hour boundary: at 10:07 it adds 8 minutes to reach 10:15, and at exactly
        // 10:15 it moves on to 10:30.
        val slot = Calendar.getInstance().apply { add(Calendar.MINUTE, 15 - get(Calendar.MINUTE) % 15); set(Calendar.SECOND, 0) }.timeInMillis
        val endDay = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 22); set(Calendar.MINUTE, 0) }.timeInMillis
        // The first suggestion is the urgent task at slot, unless slot plus 45 minutes passes
        // 22:00 today, in which case the carry-over line is expected instead.
        assertEquals(if (slot + 2_700_000 > endDay) "• باقي المهام مش هتلحق النهارده، ممكن ننقلها بكرة بموافقتك." else "• ${Ar.fmt(slot)} — تقرير الشغل", day[1])
        val week = plan("أسبوعك", "الأسبوع الجاي:").lines()
        assertEquals(8, week.size)
        // The dated task sits under tomorrow's weekday label, and the undated one appears nowhere
        // in the week.
        assertTrue(week.contains("${Ar.dayLabel[tomorrowNoon.get(Calendar.DAY_OF_WEEK)]}: تقرير الشغل"))
        assertFalse(week.any { it.contains("مكالمة البنك") })
        // The open count uses Arabic-Indic digits and lists both unfinished tasks in insertion
        // order.
        assertEquals("لسه عليك ٢ مهام:\n• مكالمة البنك\n• تقرير الشغل", plan("المتأخر؟", "لسه عليك"))
    }

    @Test fun notifCenterMarksDoneAndPostponesADay() {
        val now = System.currentTimeMillis()
        val water = db.insert("reminders", mapOf("title" to "اشرب مية", "at" to "${now + 3_600_000}"))
        val call = db.insert("reminders", mapOf("title" to "كلم ماما", "at" to "${now + 7_200_000}"))
        // Only the second reminder gets an alarm, so the final alarm check sees just the postponed
        // one.
        Reminders.schedule(ctx, call, now + 7_200_000)
        open("notifs")
        rule.onAllNodesWithText("✅ تم")[0].performClick()
        assertEquals("1", db.get("reminders", water)!!["done"])
        // A done reminder moves below the past-items header and gains a ✔ prefix.
        rule.texts().let { assertTrue(it.indexOf("✔ اشرب مية") > it.indexOf("اللي فات")) }
        rule.onNodeWithText("⏰ بكرة").performClick()
        val at = now + 7_200_000 + 86_400_000
        assertEquals("$at", db.get("reminders", call)!!["at"])
        rule.onNodeWithText(Ar.fmt(at)).assertExists()
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .filter { a -> a.operation?.let { shadowOf(it).savedIntent.component?.className } == ReminderReceiver::class.java.name }
        // Exactly one ReminderReceiver alarm remains, at the new time, so postponing replaced the
        // old alarm instead of adding one.
        assertEquals(listOf(at), alarms.map { it.triggerAtTime })
    }
}
