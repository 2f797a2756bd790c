/*
 * Drives the task, reminder, habit, shopping and expense screens of MainActivity through Compose
 * under Robolectric, checking both what is shown and what lands in the database. Each test opens
 * one screen through the "screen" Intent extra and acts on labelled buttons and fields. It then
 * reads back through a.app.db and through Robolectric shadows of AlarmManager, started activities
 * and toasts. Rows inserted into db after the screen has opened are seeded first and then made
 * visible with refresh before the UI is touched.
 */
package com.ralviria.aicommunity

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.content.pm.PackageInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DataTest {
    @get:Rule val rule = AppRule()
    // Lets Compose's pending UI dispatch run before Robolectric drops the main queue; otherwise later tests never idle.

    private fun open(screen: String) = launchReady(Intent(ctx, MainActivity::class.java).putExtra("screen", screen))
    /**
     * Matches an editable node carrying the given text, which picks a form field by its label when
     * the form has several.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    private fun alarms(a: Activity) = shadowOf(a.getSystemService(AlarmManager::class.java)).scheduledAlarms
    /**
     * Takes the next started activity, which must wrap an Intent under EXTRA_INTENT as a chooser
     * does, and returns that inner intent's EXTRA_TEXT; the !! fails the test when nothing was
     * shared.
     */
    private fun shared(a: Activity) = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
    private fun save() = rule.onNodeWithText("حفظ").performScrollTo().performClick()
    /**
     * Bumping app.version and then idling is how these tests get rows written straight to db onto
     * the open screen.
     */
    private fun refresh(a: MainActivity) { a.app.version++; rule.waitForIdle() }

    @Test fun aTaskAddedAndEditedThroughTheFormIsSharedAndTickedDone() {
        val a = open("tasks")
        rule.onNodeWithText("➕ إضافة").performClick()
        field("المهمة").performTextInput("أجيب الدوا")
        rule.onNodeWithText("عاجلة").performClick()
        save()
        rule.onNodeWithText("✏️ تعديل").performClick()
        field("المهمة").performTextReplacement("أجيب العلاج")
        save()
        // single() also proves the edit updated the row instead of adding a second one; the
        // priority chip is stored as "urgent" and a new task has status "new".
        val t = a.app.db.list("tasks").single()
        assertEquals(listOf("أجيب العلاج", "urgent", "new"), listOf(t["title"], t["priority"], t["status"]))
        rule.onNodeWithText("📤 شارك").performClick()
        assertEquals("أجيب العلاج\nالأهمية: عاجلة\n— من AI Community", shared(a))
        // isToggleable must match exactly one node, so the task's check control is the only toggle
        // on this screen.
        rule.onNode(isToggleable()).performClick()
        assertEquals("done", a.app.db.get("tasks", t["id"]!!.toLong())!!["status"])
    }

    @Test fun aReminderWithATypedTimeIsScheduledThenCancelledOnDelete() {
        val a = open("reminders")
        rule.onNodeWithText("➕ إضافة").performClick()
        field("التذكير").performTextInput("أكلم ماما")
        field("الميعاد").performTextInput("بكره الساعه 5")
        save()
        // The expected time comes from the same TimeParser.parse call, so the test checks that the
        // stored "at", the alarm trigger and the row label agree, not a fixed clock value.
        val at = TimeParser.parse("بكره الساعه 5").at!!
        assertEquals(at.toString(), a.app.db.list("reminders").single()["at"])
        assertEquals(at, alarms(a).single().triggerAtTime)
        rule.onNodeWithText(dtText("$at") + " · مرة واحدة").assertExists()
        rule.onNodeWithText("🗑 حذف").performClick()
        assertEquals(0, a.app.db.count("reminders"))
        assertTrue(alarms(a).isEmpty())
    }

    @Test fun aHabitTapChecksInOnceADayAndKeepsOrResetsTheStreak() {
        val a = open("habits")
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US); val now = System.currentTimeMillis()
        val db = a.app.db
        // Worked example: one habit was last checked yesterday with streak 4, the other three days
        // ago with streak 9; a check-in extends the first to 5 and resets the second to 1.
        db.insert("habits", mapOf("name" to "مشي", "streak" to "4", "last" to day.format(Date(now - 86400000L))))
        db.insert("habits", mapOf("name" to "قراءة", "streak" to "9", "last" to day.format(Date(now - 3 * 86400000L))))
        refresh(a)
        rule.onNodeWithText("مشي").performClick()
        // The second tap on the same day must change nothing, which is why habit_log ends with 2
        // rows, one per habit.
        rule.onNodeWithText("مشي").performClick()
        rule.onNodeWithText("قراءة").performClick()
        // db.list without an order gives the later-inserted habit first here, hence "1" before
        // "5".
        assertEquals(listOf("1", "5"), db.list("habits").map { it["streak"] })
        assertTrue(db.list("habits").all { it["last"] == day.format(Date()) })
        assertEquals(2, db.count("habit_log"))
        rule.onNodeWithText("سلسلة: ٥ يوم").assertExists()
        assertEquals("تم تسجيل العادة النهارده", ShadowToast.getTextOfLatestToast())
    }

    @Test fun aShoppingListTotalsSharesDuplicatesAndDeletesItsItems() {
        val a = open("shopping")
        val db = a.app.db
        val lid = db.insert("shopping_lists", mapOf("name" to "البيت"))
        // Worked example: 2 × 15 + 3 × 10 gives the expected total of 60.
        db.insert("shopping_items", mapOf("list_id" to "$lid", "name" to "سكر", "qty" to "2", "price" to "15", "done" to "0"))
        db.insert("shopping_items", mapOf("list_id" to "$lid", "name" to "أرز", "qty" to "3", "price" to "10", "done" to "0"))
        refresh(a)
        rule.onNodeWithText("٢ عناصر").assertExists()
        rule.onNodeWithText("البيت").performClick()
        rule.onNodeWithText("الإجمالي المتوقع: ٦٠ جنيه").assertExists()
        // Ticks the first item, which the shared text then marks with ✔ while the unticked one
        // keeps •.
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onNodeWithText("🔗 مشاركة").performClick()
        assertEquals("البيت:\n✔ سكر × 2\n• أرز × 3", shared(a))
        rule.onNodeWithText("🔁 كرر").performClick()
        rule.onNodeWithText("→ رجوع").performClick()
        // Index 1 hits the original list, the copy being listed above it; the later asserts show
        // that deleting a list also drops its items, leaving only the copy's two, unticked and
        // pointing at the copy's id.
        rule.onAllNodesWithText("🗑 حذف")[1].performClick()
        val copy = db.list("shopping_lists").single()
        assertEquals("البيت (نسخة)", copy["name"])
        val items = db.list("shopping_items", order = "id ASC")
        assertEquals(listOf("سكر", "أرز"), items.map { it["name"] })
        assertTrue(items.all { it["list_id"] == copy["id"] && it["done"] == "0" })
    }

    @Test fun anExpenseGoesToTheExpenseManagerOnlyWhenInstalledAndADebtIsRefused() {
        val a = open("expenses")
        a.app.db.insert("expenses", mapOf("title" to "دين لأحمد", "amount" to "50", "kind" to "debt"))
        a.app.db.insert("expenses", mapOf("title" to "بنزين", "amount" to "350", "kind" to "expense", "category" to "تنقل"))
        refresh(a)
        val send = rule.onAllNodesWithText("💸 إدارة المصروفات")
        send[0].performClick()
        assertEquals("تطبيق إدارة المصروفات مش متثبت على الموبايل.", ShadowToast.getTextOfLatestToast())
        // Registering a package under ExpenseLink.PKG is what turns the second tap from a toast
        // into a started activity.
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = ExpenseLink.PKG })
        send[0].performClick()
        val i = shadowOf(a).nextStartedActivity
        // The amount is sent with two decimals and the kind as "EXPENSE"; send[0] is the newer
        // expense row, listed above the debt.
        assertEquals(listOf(ExpenseLink.PKG, ExpenseLink.ACTION, "350.00", "EXPENSE", "بنزين", "تنقل"),
            listOf(i.`package`, i.action, i.getStringExtra("amount"), i.getStringExtra("type"), i.getStringExtra("title"), i.getStringExtra("category")))
        send[1].performClick()
        assertEquals("الدين والمستحق مش بيتبعتوا لإدارة المصروفات.", ShadowToast.getTextOfLatestToast())
    }
}
