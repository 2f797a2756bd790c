/*
 * Manages reminder alarms that fire broadcasts to ReminderReceiver, carrying the reminder id and
 * the current profile. schedule and cancel both build their PendingIntent through pi with no
 * action, so cancel matches the alarm that schedule set. rescheduleAll re-arms every reminder in
 * the profile's database that is not done and is still in the future. nextRepeat works out the
 * following occurrence of a repeating reminder. channel registers the high-importance "reminders"
 * notification channel.
 */
package com.ralviria.aicommunity

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Calendar

object Reminders {
    const val CH = "reminders"

    fun channel(ctx: Context) {
        ctx.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CH, "التذكيرات", NotificationManager.IMPORTANCE_HIGH)
        )
    }

    /**
     * The request code is the id modulo 100000 plus an offset for the action: id 123456 with
     * "done" gives 23456 + 200000 = 223456, and with no action it gives 23456.
     */
    private fun pi(ctx: Context, id: Long, action: String? = null, flags: Int = PendingIntent.FLAG_UPDATE_CURRENT): PendingIntent {
        val i = Intent(ctx, ReminderReceiver::class.java)
            .putExtra("id", id).putExtra("profile", Prefs(ctx).profile)
        if (action != null) i.action = action
        // separate request codes so plain, "done" and other actions don't overwrite each other
        return PendingIntent.getBroadcast(ctx, (id % 100000).toInt() + (if (action == null) 0 else if (action == "done") 200000 else 400000),
            i, flags or PendingIntent.FLAG_IMMUTABLE)
    }

    fun schedule(ctx: Context, id: Long, at: Long) {
        // A time that is now or already past sets no alarm and fails silently.
        if (at <= System.currentTimeMillis()) return
        val am = ctx.getSystemService(AlarmManager::class.java)
        val p = pi(ctx, id)
        // On Android 12 and later, without exact-alarm permission it falls back to an inexact
        // alarm that the system may deliver late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p)
        else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p)
    }

    fun cancel(ctx: Context, id: Long) {
        ctx.getSystemService(AlarmManager::class.java).cancel(pi(ctx, id))
    }

    fun rescheduleAll(ctx: Context) {
        Db(ctx, Prefs(ctx).profile).list("reminders", "done=0 AND at>?", arrayOf(System.currentTimeMillis().toString()))
            .forEach { schedule(ctx, it["id"]!!.toLong(), it["at"]!!.toLong()) }
    }

    /**
     * Returns 0 for any repeat value other than daily, weekly, monthly or yearly. Otherwise it
     * steps forward once and keeps stepping until the time is strictly after now. For example,
     * daily from yesterday 09:00 gives today 09:00 if that is still ahead, otherwise tomorrow
     * 09:00.
     */
    fun nextRepeat(at: Long, repeat: String): Long {
        val c = Calendar.getInstance().apply { timeInMillis = at }
        when (repeat) {
            "daily" -> c.add(Calendar.DAY_OF_YEAR, 1)
            "weekly" -> c.add(Calendar.WEEK_OF_YEAR, 1)
            "monthly" -> c.add(Calendar.MONTH, 1)
            "yearly" -> c.add(Calendar.YEAR, 1)
            else -> return 0
        }
        // The else branch means yearly here, because unknown repeat values have already returned
        // 0.
        while (c.timeInMillis <= System.currentTimeMillis()) when (repeat) {
            "daily" -> c.add(Calendar.DAY_OF_YEAR, 1)
            "weekly" -> c.add(Calendar.WEEK_OF_YEAR, 1)
            "monthly" -> c.add(Calendar.MONTH, 1)
            else -> c.add(Calendar.YEAR, 1)
        }
        return c.timeInMillis
    }
}
