package com.ralviria.aicommunity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class MorningReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        val prefs = Prefs(ctx)
        val text = Morning.summary(ctx)
        Morning.notify(ctx, text)
        if (prefs.speak) {
            try {
                // تشغيل داخل خدمة أمامية (محصّنة ضد فشل بدء الخدمة من الخلفية)
                ctx.startForegroundService(Intent(ctx, MorningService::class.java).putExtra("text", text))
            } catch (_: Exception) {}
        }
        // The alarm is one-shot, so each firing books the next day's. This runs even if starting
        // the speech service failed.
        Morning.schedule(ctx, prefs) // ثبّت تذكير الغد
    }
}
