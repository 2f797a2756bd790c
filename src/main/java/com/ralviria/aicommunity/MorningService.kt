/*
 * Runs as a foreground service. It posts an ongoing notification, then creates a TextToSpeech
 * engine. The engine's init callback sets Arabic, the saved speech rate and a progress listener,
 * then speaks the text. The local done flag makes finish run its shutdown once, whether speech
 * ends, errors or the engine fails to start.
 */
package com.ralviria.aicommunity

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.core.app.NotificationCompat
import java.util.Locale

/**
 * قراءة ملخص الصباح صوتياً داخل خدمة أمامية، والخدمة بتقفل نفسها لما القراءة تخلص أو تفشل.
 */
class MorningService : Service() {
    private var tts: TextToSpeech? = null
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Builds the summary here when the service is started without a text extra.
        val text = intent?.getStringExtra("text") ?: Morning.summary(this)
        Morning.channel(this)
        val n = NotificationCompat.Builder(this, Morning.CH)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("ملخص الصباح")
            .setContentText("بقرأ عليك ملخص النهارده…")
            .setOngoing(true).build()
        // Must be called soon after startForegroundService. Id 7401 differs from the summary
        // notification's 7400, so the two do not replace each other.
        startForeground(7401, n)

        var done = false
        fun finish() {
            if (done) return; done = true
            try { tts?.stop(); tts?.shutdown() } catch (_: Exception) {}
            try { stopForeground(true) } catch (_: Exception) {}
            stopSelf()
        }
        tts = TextToSpeech(this) { st ->
            val t = tts
            if (st == TextToSpeech.SUCCESS && t != null) {
                // A negative result means the Egyptian Arabic locale is unavailable, so plain
                // Arabic is tried next.
                if (t.setLanguage(Locale("ar", "EG")) < 0) t.setLanguage(Locale("ar"))
                t.setSpeechRate(Prefs(this).speed)
                t.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(u: String?) {}
                    override fun onDone(u: String?) { finish() }
                    @Deprecated("Deprecated in Java") override fun onError(u: String?) { finish() }
                })
                t.speak(text, TextToSpeech.QUEUE_FLUSH, null, "morning")
            } else finish()
        }
        // The service is not restarted if it is killed before speaking finishes.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        try { tts?.stop(); tts?.shutdown() } catch (_: Exception) {}
        super.onDestroy()
    }
}
