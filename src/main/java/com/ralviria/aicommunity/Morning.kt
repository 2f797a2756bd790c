/*
 * Builds a morning summary from local data and schedules the daily alarm that delivers it. summary
 * opens its own Prefs and Db for the current profile, so it works from a broadcast without the UI.
 * schedule cancels any earlier alarm and, when the feature is on, sets the next one for the chosen
 * hour and minute. The alarm's broadcast reaches MorningReceiver, which shows the text through
 * notify, may start MorningService to speak it, and calls schedule again for the following day.
 */
package com.ralviria.aicommunity

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** ملخص الصباح: يُولَّد محلياً ويُقرأ عند الوقت المحدد. */
object Morning {

    /** يبني نص الملخص من بيانات الجهاز الآن. */
    fun summary(ctx: Context): String {
        val prefs = Prefs(ctx)
        val db = Db(ctx, prefs.profile)
        val now = System.currentTimeMillis()
        // Today is the window from Prayer.midnight(now) up to, but not including, 24 hours later.
        val dayStart = Prayer.midnight(now)
        val dayEnd = dayStart + 86_400_000L
        val dayKey = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(now))

        val sb = StringBuilder()
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        sb.append(if (hour < 12) "صباح الخير" else "أهلاً")
        if (prefs.userName.isNotBlank()) sb.append(" يا ").append(prefs.userName)
        sb.append(". ")

        // المهام المفتوحة + ما يستحق النهاردة
        val open = db.list("tasks", "status NOT IN ('done','canceled')", null, "due ASC", 50)
        // Only the first 50 open tasks, ordered by due, are checked for a due time inside today. A
        // missing due counts as 0 and falls outside the window.
        val today = open.filter { (it["due"]?.toLongOrNull() ?: 0L) in dayStart until dayEnd }
        // The open count is a separate COUNT query, so it can exceed 50 while the due-today list
        // cannot.
        sb.append("عندك ").append(Ar.toAr(db.count("tasks", "status NOT IN ('done','canceled')"))).append(" مهمة مفتوحة")
        if (today.isNotEmpty()) sb.append("، منهم ").append(Ar.toAr(today.size)).append(" مستحقة النهارده: ")
            .append(today.take(3).joinToString("، ") { it["title"] ?: "" })
        sb.append(". ")

        // مواعيد النهارده
        val events = db.list("events", "start>=? AND start<?", arrayOf(dayStart.toString(), dayEnd.toString()), "start ASC", 5)
        if (events.isNotEmpty()) {
            sb.append("مواعيد النهارده: ").append(events.joinToString("، ") {
                "${it["title"] ?: ""} الساعة ${Ar.fmt(it["start"]?.toLongOrNull() ?: 0L)}"
            }).append(". ")
        }

        // تذكيرات اليوم
        val rems = db.list("reminders", "done=0 AND at>=? AND at<?", arrayOf(now.toString(), dayEnd.toString()), "at ASC", 5)
        if (rems.isNotEmpty()) {
            sb.append("تذكيرات النهارده: ").append(rems.joinToString("، ") { "${it["title"] ?: ""} الساعة ${Ar.fmt(it["at"]?.toLongOrNull() ?: 0L)}" }).append(". ")
        }

        // العادات اللي اتعملت النهارده
        val habits = db.list("habits", limit = 50)
        if (habits.isNotEmpty()) {
            val done = habits.count { db.count("habit_log", "habit_id=? AND day=?", arrayOf(it["id"] ?: "", dayKey)) > 0 }
            sb.append("عادات: خلصت ").append(Ar.toAr(done)).append(" من ").append(Ar.toAr(habits.size)).append(". ")
        }

        // المصروف النهارده
        val spend = db.sum("expenses", "amount", "kind='expense' AND day=?", arrayOf(dayKey))
        // Spending is rounded to the nearest whole unit and mentioned only when the sum is above
        // 0.
        if (spend > 0) sb.append("مصروف النهارده ").append(Ar.toAr(Math.round(spend))).append(" جنيه. ")

        // الصلاة الجاية
        val (pname, pat) = Prayer.next(ctx)
        sb.append("أقرب صلاة ").append(pname).append(" الساعة ").append(Prayer.fmt(pat)).append(".")
        return sb.toString()
    }

    const val CH = "morning"
    const val ALARM_ID = 7400

    fun channel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CH, "ملخص الصباح", NotificationManager.IMPORTANCE_DEFAULT))
    }

    /**
     * Uses the same request code and receiver every time, so cancel and the later set refer to the
     * same pending alarm.
     */
    private fun pi(ctx: Context): PendingIntent = PendingIntent.getBroadcast(
        ctx, ALARM_ID, Intent(ctx, MorningReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /**
     * Returns today at the set hour and minute, or tomorrow if that moment is now or already past.
     * Example: set 7:00 with now 8:15 gives tomorrow 7:00; with now 6:59 it gives today 7:00.
     */
    fun nextFire(p: Prefs, now: Long = System.currentTimeMillis()): Long {
        val c = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, p.morningHour)
            set(Calendar.MINUTE, p.morningMinute)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        if (c.timeInMillis <= now) c.add(Calendar.DAY_OF_YEAR, 1)
        return c.timeInMillis
    }

    fun schedule(ctx: Context, p: Prefs = Prefs(ctx)) {
        val am = ctx.getSystemService(AlarmManager::class.java)
        // Cancels first, so turning the feature off or changing the time leaves at most one alarm.
        am.cancel(pi(ctx))
        if (!p.morningOn) return
        val at = nextFire(p)
        // On Android 12 and later, without exact-alarm permission, this falls back to an inexact
        // alarm that may fire late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi(ctx))
        } else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi(ctx))
    }

    /** يعرض إشعار بالملخص. */
    fun notify(ctx: Context, text: String) {
        channel(ctx)
        val nm = ctx.getSystemService(NotificationManager::class.java)
        val open = PendingIntent.getActivity(ctx, 0, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(ctx, CH)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("ملخص الصباح")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true).setContentIntent(open).build()
        // A SecurityException while posting is caught, so the receiver still goes on to speak and
        // reschedule.
        try { nm.notify(ALARM_ID, n) } catch (_: SecurityException) {}
    }
}
