package com.ralviria.aicommunity

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val db by lazy { Db(ctx, "main") }
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    private fun now() = System.currentTimeMillis()
    private val am get() = shadowOf(ctx.getSystemService(AlarmManager::class.java))
    private fun alarms(cls: Class<*>) = am.scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.component?.className == cls.name }
    private fun row(t: String, vararg kv: Pair<String, Any>) = db.insert(t, kv.associate { it.first to it.second.toString() })
    private fun placeWidget() = shadowOf(AppWidgetManager.getInstance(ctx)).let { wm ->
        val id = wm.createWidget(AicWidget::class.java, R.layout.widget)
        return@let { v: Int -> wm.getViewFor(id).findViewById<View>(v) }
    }
    private fun text(v: View) = (v as TextView).text.toString()

    @Test fun firedReminderNotifiesWithDoneAndSnoozeThenMovesOn() {
        // The alarms fire now for reminders whose time has just come.
        val at = now() - 1000
        val daily = row("reminders", "title" to "خد الدوا", "at" to at, "repeat" to "daily")
        val once = row("reminders", "title" to "كلم ماما", "at" to at)
        for (id in listOf(daily, once)) Reminders.schedule(ctx, id, now() + 60_000)
        alarms(ReminderReceiver::class.java).forEach { am.fireAlarm(it) }
        idle()
        val n = nm.getNotification(daily.toInt())
        assertEquals("تذكير" to "خد الدوا", n.extras.getString(Notification.EXTRA_TITLE) to n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("تم", "أجّل ١٠ دقايق"), n.actions.map { it.title.toString() })
        val next = Reminders.nextRepeat(at, "daily")
        assertEquals(mapOf("at" to "$next", "done" to "0"), db.get("reminders", daily)!!.filterKeys { it == "at" || it == "done" })
        assertEquals("1", db.get("reminders", once)!!["done"])
        assertEquals(listOf(next), alarms(ReminderReceiver::class.java).map { it.triggerAtTime })

        n.actions[1].actionIntent.send(); idle()
        val snoozed = alarms(ReminderReceiver::class.java).single()
        assertEquals(now() + 600_000.0, snoozed.triggerAtTime.toDouble(), 5_000.0)
        assertNull(nm.getNotification(daily.toInt()))
        am.fireAlarm(snoozed); idle()
        assertEquals("خد الدوا", nm.getNotification(daily.toInt()).extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf(next), alarms(ReminderReceiver::class.java).map { it.triggerAtTime })

        n.actions[0].actionIntent.send(); idle()
        assertEquals(mapOf("at" to "$next", "done" to "0"), db.get("reminders", daily)!!.filterKeys { it == "at" || it == "done" })
        assertEquals(listOf(next), alarms(ReminderReceiver::class.java).map { it.triggerAtTime })
    }

    @Test fun bootRearmsRemindersPrayerAndMorningAndRefreshesTheWidget() {
        val view = placeWidget()
        val future = now() + 3_600_000
        val keep = row("reminders", "title" to "أ", "at" to future)
        row("reminders", "title" to "ب", "at" to now() - 1000)
        row("reminders", "title" to "ج", "at" to future, "done" to 1)
        Prefs(ctx).apply { prayerOn = true; morningOn = true }
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); idle()
        assertEquals(listOf(keep to future), alarms(ReminderReceiver::class.java).map { shadowOf(it.operation).savedIntent.getLongExtra("id", 0) to it.triggerAtTime })
        assertEquals(5, alarms(PrayerReceiver::class.java).size)
        assertEquals(listOf(Morning.nextFire(Prefs(ctx))), alarms(MorningReceiver::class.java).map { it.triggerAtTime })
        assertTrue(text(view(R.id.w_body)), "⏰ ١ تذكير" in text(view(R.id.w_body)))
    }

    @Test fun morningAlarmPostsTheSummarySpeaksItAndBooksTomorrow() {
        Prefs(ctx).apply { morningOn = true; speak = true }
        row("tasks", "title" to "ادفع الكهربا", "due" to now(), "status" to "open")
        row("tasks", "title" to "رتب الدولاب", "status" to "open")
        row("tasks", "title" to "خلصت", "status" to "done")
        row("events", "title" to "دكتور الأسنان", "start" to now())
        Morning.schedule(ctx)
        am.fireAlarm(alarms(MorningReceiver::class.java).single()); idle()
        val text = nm.getNotification(Morning.ALARM_ID).extras.getString(Notification.EXTRA_TEXT)!!
        for (part in listOf("عندك ٢ مهمة مفتوحة، منهم ١ مستحقة النهارده: ادفع الكهربا", "مواعيد النهارده: دكتور الأسنان الساعة", "أقرب صلاة"))
            assertTrue(text, part in text)
        assertEquals(listOf(Morning.nextFire(Prefs(ctx))), alarms(MorningReceiver::class.java).map { it.triggerAtTime })
        val started = shadowOf(ctx).nextStartedService
        assertEquals(MorningService::class.java.name to text, started.component?.className to started.getStringExtra("text"))

        val service = Robolectric.buildService(MorningService::class.java, started).create().startCommand(0, 1).get()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(text, tts.lastSpokenText)
        assertFalse(shadowOf(service).isStoppedBySelf)
        tts.utteranceProgressListener.onDone("morning")
        assertTrue(shadowOf(service).isStoppedBySelf)

        Prefs(ctx).speak = false
        ctx.sendBroadcast(Intent(ctx, MorningReceiver::class.java)); idle()
        assertNull(shadowOf(ctx).nextStartedService)
    }

    @Test fun widgetShowsDatePrayerAndCountsRefreshesAndOpensTheApp() {
        val view = placeWidget()
        val nx = Prayer.next(ctx)
        assertEquals(SimpleDateFormat("EEEE d MMMM", Locale("ar")).format(Date()), text(view(R.id.w_date)))
        assertEquals("🕌 ${nx.first} ${Prayer.fmt(nx.second)}", text(view(R.id.w_prayer)))
        assertEquals("✅ ٠ مهمة · ⏰ ٠ تذكير · 📅 ٠ موعد", text(view(R.id.w_body)))
        row("tasks", "title" to "a"); row("tasks", "title" to "b", "status" to "done")
        row("reminders", "title" to "c", "at" to now() + 60_000); row("reminders", "title" to "d", "at" to now() - 60_000)
        row("events", "title" to "e", "start" to now() + 60_000); row("events", "title" to "f", "start" to now() - 60_000)
        view(R.id.w_refresh).performClick(); idle()
        assertEquals("✅ ١ مهمة · ⏰ ١ تذكير · 📅 ١ موعد", text(view(R.id.w_body)))
        for (v in listOf(R.id.w_title, R.id.w_open)) {
            view(v).performClick()
            assertEquals(MainActivity::class.java.name, shadowOf(ctx).nextStartedActivity?.component?.className)
        }
    }

    @Test fun nextRepeatGoesToTheFirstFutureOccurrence() {
        val now = now(); val day = 86_400_000L
        fun plus(at: Long, field: Int, n: Int) = Calendar.getInstance().apply { timeInMillis = at; add(field, n) }.timeInMillis
        assertEquals(plus(now - 5 * day / 2, Calendar.DAY_OF_YEAR, 3), Reminders.nextRepeat(now - 5 * day / 2, "daily"))
        assertEquals(plus(now - 10 * day, Calendar.WEEK_OF_YEAR, 2), Reminders.nextRepeat(now - 10 * day, "weekly"))
        val m = Calendar.getInstance().apply { timeInMillis = now; add(Calendar.MONTH, -2); set(Calendar.DAY_OF_MONTH, 1) }.timeInMillis
        assertEquals(plus(m, Calendar.MONTH, 3), Reminders.nextRepeat(m, "monthly"))
        assertEquals(plus(now + day, Calendar.MONTH, 1), Reminders.nextRepeat(now + day, "monthly"))
        assertEquals(plus(now - 400 * day, Calendar.YEAR, 2), Reminders.nextRepeat(now - 400 * day, "yearly"))
        assertEquals(0L to 0L, Reminders.nextRepeat(now, "") to Reminders.nextRepeat(now, "hourly"))
    }

    @Test fun morningFiresLaterTodayOrElseTomorrow() {
        fun at(d: Int, h: Int, m: Int) = Calendar.getInstance().apply { clear(); set(2024, Calendar.JANUARY, d, h, m) }.timeInMillis
        val p = Prefs(ctx)
        for ((hm, want) in listOf((7 to 30) to at(16, 7, 30), (10 to 0) to at(16, 10, 0), (11 to 15) to at(15, 11, 15))) {
            p.morningHour = hm.first; p.morningMinute = hm.second
            assertEquals("$hm", want, Morning.nextFire(p, at(15, 10, 0)))
        }
    }
}
