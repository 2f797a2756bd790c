package com.ralviria.aicommunity

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        val id = i.getLongExtra("id", -1)
        val profile = i.getStringExtra("profile") ?: "main"
        val db = Db(ctx, profile)
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // The "done" and "snooze" actions come from the notification buttons built below. They
        // return before the reminder is shown again. A repeating reminder already holds its next
        // time in "at", so "done" leaves it pending and snooze leaves that time as it is.
        val repeats = (db.get("reminders", id)?.get("repeat") ?: "").isNotEmpty()
        when (i.action) {
            "done" -> { if (!repeats) db.update("reminders", id, mapOf("done" to "1")); nm.cancel(id.toInt()); return }
            "snooze" -> {
                // Snooze fires again at now + 600,000 ms (10 minutes) and clears "done", so the
                // rescheduled alarm is not skipped.
                val t = System.currentTimeMillis() + 10 * 60_000L
                db.update("reminders", id, if (repeats) mapOf("done" to "0") else mapOf("at" to t.toString(), "done" to "0"))
                Reminders.schedule(ctx, id, t); nm.cancel(id.toInt()); return
            }
        }
        // A missing row ends silently. This includes id -1 when the extra is absent.
        val r = db.get("reminders", id) ?: return
        if (r["done"] == "1") return
        Reminders.channel(ctx)
        val openPi = PendingIntent.getActivity(ctx, 0, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        fun act(a: String, label: String) = NotificationCompat.Action(0, label,
            PendingIntent.getBroadcast(ctx, id.toInt() + a.hashCode() % 1000,
                Intent(ctx, ReminderReceiver::class.java).setAction(a).putExtra("id", id).putExtra("profile", profile),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        val n = NotificationCompat.Builder(ctx, Reminders.CH)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("تذكير").setContentText(r["title"])
            .setStyle(NotificationCompat.BigTextStyle().bigText(r["title"]))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER).setAutoCancel(true)
            .setContentIntent(openPi)
            .addAction(act("done", "تم")).addAction(act("snooze", "أجّل ١٠ دقايق")).build()
        // The reminder id is truncated to Int. The done and snooze branches cancel the same
        // truncated id.
        try { nm.notify(id.toInt(), n) } catch (_: SecurityException) { /* إذن ناقص */ }
        // تكرار: جدول للمرة الجاية
        // A stored time still ahead (a snoozed repeating reminder) is armed again as it is.
        val at = r["at"]!!.toLong()
        val next = if (at > System.currentTimeMillis()) at else Reminders.nextRepeat(at, r["repeat"] ?: "")
        // A value of 0 or less from nextRepeat means no repetition, so the reminder is closed.
        if (next > 0) { db.update("reminders", id, mapOf("at" to next.toString())); Reminders.schedule(ctx, id, next) }
        else db.update("reminders", id, mapOf("done" to "1"))
    }
}
