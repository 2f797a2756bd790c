/*
 * A home-screen widget showing today's date in Arabic, the next prayer time, and counts of open
 * tasks, pending reminders and upcoming events from the current profile's database. build
 * assembles the RemoteViews. update pushes them to every placed instance, and onUpdate does the
 * same for the ids the system supplies. Tapping the title or the open area launches MainActivity.
 * The refresh button sends ACTION_REFRESH back to this receiver, which rebuilds all instances.
 */
package com.ralviria.aicommunity

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ================= الشاشة الرئيسية الذكية =================
class AicWidget : AppWidgetProvider() {
    companion object {
        const val ACTION_REFRESH = "com.ralviria.aicommunity.WIDGET_REFRESH"
        /**
         * Any exception is swallowed here, so a failed rebuild leaves the widgets showing their
         * previous content.
         */
        fun update(ctx: Context) {
            try {
                val mgr = AppWidgetManager.getInstance(ctx)
                val ids = mgr.getAppWidgetIds(ComponentName(ctx, AicWidget::class.java))
                if (ids.isEmpty()) return
                // One RemoteViews is built and shared by every widget id.
                val views = build(ctx)
                for (id in ids) mgr.updateAppWidget(id, views)
            } catch (e: Exception) {}
        }
        fun build(ctx: Context): RemoteViews {
            val v = RemoteViews(ctx.packageName, R.layout.widget)
            val p = Prefs(ctx); val db = Db(ctx, p.profile)
            val now = System.currentTimeMillis()
            v.setTextViewText(R.id.w_date, SimpleDateFormat("EEEE d MMMM", Locale("ar")).format(Date(now)))
            // If Prayer.next throws or returns null, the prayer line falls back to a generic
            // prayer-times label.
            val nx = try { Prayer.next(ctx) } catch (e: Exception) { null }
            v.setTextViewText(R.id.w_prayer, if (nx != null) "🕌 ${nx.first} ${Prayer.fmt(nx.second)}" else "🕌 مواقيت الصلاة")
            // Tasks count unless their status is done or canceled.
            val tk = db.count("tasks", "status NOT IN ('done','canceled')")
            // Only reminders not marked done and due at or after now are counted. Now is passed as
            // a string bind argument.
            val rm = db.count("reminders", "done=0 AND at>=?", arrayOf("$now"))
            val ev = db.count("events", "start>=?", arrayOf("$now")); db.close()
            v.setTextViewText(R.id.w_body, "✅ ${Ar.toAr(tk)} مهمة · ⏰ ${Ar.toAr(rm)} تذكير · 📅 ${Ar.toAr(ev)} موعد")
            val open = PendingIntent.getActivity(ctx, 0, Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            v.setOnClickPendingIntent(R.id.w_open, open)
            v.setOnClickPendingIntent(R.id.w_title, open)
            val refresh = PendingIntent.getBroadcast(ctx, 1, Intent(ctx, AicWidget::class.java).setAction(ACTION_REFRESH),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            v.setOnClickPendingIntent(R.id.w_refresh, refresh)
            return v
        }
    }
    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) { for (id in ids) mgr.updateAppWidget(id, build(context)) }
    override fun onReceive(context: Context, intent: Intent) {
        // Other broadcasts, including the system's widget update, go to the base class, which
        // dispatches them to onUpdate.
        if (intent.action == ACTION_REFRESH) update(context) else super.onReceive(context, intent)
    }
}
