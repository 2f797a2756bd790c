/*
 * Posts the notification for a prayer-time alarm, then hands off to what follows. It reads
 * settings through Prefs and stops if prayer alerts are off or the "idx" extra is not an index of
 * Prayer.NAMES. It then picks the voiced or silent channel from prayerVoice, posts a notification
 * that opens MainActivity with screen "prayer", and calls Prayer.schedule and AicWidget.update.
 */
package com.ralviria.aicommunity

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

/** يُطلق عند وقت الصلاة — إشعار بصوت الأذان أو صامت حسب الإعداد. */
class PrayerReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        val prefs = Prefs(ctx)
        if (!prefs.prayerOn) return
        val idx = i.getIntExtra("idx", 0)
        if (idx !in Prayer.NAMES.indices) return
        Prayer.channels(ctx)
        val nm = ctx.getSystemService(NotificationManager::class.java)
        val openPi = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, MainActivity::class.java).putExtra("screen", "prayer"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(ctx, if (prefs.prayerVoice) Prayer.CH_ADHAN else Prayer.CH_SILENT)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("أذان ${Prayer.NAMES[idx]}")
            .setContentText("${Prayer.fmt(System.currentTimeMillis())} — ${prefs.prayerCityLabel()}")
            .setStyle(NotificationCompat.BigTextStyle().bigText("حان الآن وقت صلاة ${Prayer.NAMES[idx]}. تقبل الله."))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true).setContentIntent(openPi).build()
        // The id is 7300 plus the index, so idx 2 posts as 7302 and replaces any earlier notice
        // for that prayer. A SecurityException is swallowed so the calls below still run.
        try { nm.notify(7300 + idx, n) } catch (_: SecurityException) { /* إذن ناقص */ }
        Prayer.schedule(ctx, prefs) // إعادة الجدولة + تحديث الودجت
        AicWidget.update(ctx)
    }
}
