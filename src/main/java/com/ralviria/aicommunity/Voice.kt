/*
 * Wraps Android text-to-speech and speech recognition for an Egyptian Arabic voice interface. The
 * speech engine starts up asynchronously in the constructor, and speak does nothing until its
 * callback sets ready. listen tears down any earlier recognizer and silences speech before opening
 * the mic. It then routes recognizer callbacks to the caller's partial, result and error lambdas
 * while keeping listening in step. shutdown releases the engine, so it belongs last.
 */
package com.ralviria.aicommunity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import java.util.Locale

/** Voice helper — text-to-speech (Arabic Egypt) + mic speech-to-text. */
class Voice(val ctx: Context, val prefs: Prefs) {
  private var tts: TextToSpeech? = null
  /**
   * Set only when engine init succeeds; before that, speak calls are dropped rather than queued.
   */
  private var ready = false
  private var sr: SpeechRecognizer? = null
  var listening = false

  init {
    tts = TextToSpeech(ctx) { status ->
      if (status == TextToSpeech.SUCCESS) {
        // A null engine yields LANG_NOT_SUPPORTED, so it takes the fallback path too.
        val r = tts?.setLanguage(Locale("ar", "EG")) ?: TextToSpeech.LANG_NOT_SUPPORTED
        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
          // The result of the plain Arabic fallback is not checked, and ready becomes true either
          // way.
          tts?.setLanguage(Locale("ar"))
        }
        ready = true
      }
    }
  }

  fun speak(text: String) {
    if (!ready) return
    // The rate is reapplied on every call, so a changed speed setting takes effect on the next
    // utterance.
    tts?.setSpeechRate(prefs.speed)
    // QUEUE_FLUSH cuts off whatever is still being spoken in favour of the new text.
    tts?.speak(text.replace("•", "").replace("«", "").replace("»", ""), TextToSpeech.QUEUE_FLUSH, null, "aic")
  }
  fun stop() { tts?.stop(); stopListening() }

  fun available(): Boolean = SpeechRecognizer.isRecognitionAvailable(ctx)

  /** Start listening; reports partial text, the final result or an error message. */
  fun listen(onPartial: (String) -> Unit, onResult: (String) -> Unit, onError: (String) -> Unit) {
    if (!available()) { onError("التعرف على الصوت مش متاح على الجهاز ده. اكتب الأمر."); return }
    // Keeps at most one recognizer alive and stops any speech before listening starts.
    stopListening()
    tts?.stop()
    sr = SpeechRecognizer.createSpeechRecognizer(ctx)
    sr?.setRecognitionListener(object : RecognitionListener {
      override fun onReadyForSpeech(params: Bundle?) { listening = true }
      override fun onBeginningOfSpeech() {}
      override fun onRmsChanged(rmsdB: Float) {}
      override fun onBufferReceived(buffer: ByteArray?) {}
      override fun onEndOfSpeech() { listening = false }
      override fun onError(e: Int) {
        listening = false
        onError(when (e) {
          SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT ->
            "التعرف على الصوت محتاج إنترنت دلوقتي. اكتب الأمر."
          SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "ماسمعتش كلام. جرّب تاني."
          SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "محتاج إذن المايكروفون."
          else -> "حصلت مشكلة في الصوت ($e)."
        })
      }
      override fun onResults(b: Bundle?) {
        listening = false
        val list = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        // Uses the first hypothesis; a missing or empty list is reported as an error instead.
        if (!list.isNullOrEmpty()) onResult(list[0]) else onError("ماسمعتش كلام.")
      }
      override fun onPartialResults(b: Bundle?) {
        val p = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
        if (p != null) onPartial(p)
      }
      override fun onEvent(t: Int, b: Bundle?) {}
    })
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
      .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
      .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-EG")
      .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
    sr?.startListening(intent)
  }

  /**
   * The reference and flag are cleared even if stopping or destroying throws.
   */
  fun stopListening() { try { sr?.stopListening(); sr?.destroy() } catch (e: Exception) {} ; sr = null; listening = false }
  fun shutdown() { stop(); tts?.shutdown() }
}
