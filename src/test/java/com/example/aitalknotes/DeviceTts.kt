package com.example.aitalknotes

import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The TextToSpeech of the running ReadAloudService, if any. */
internal val Device.readAloudTts: TextToSpeech?
    get() = (services[ReadAloudService::class.java.name]?.get() as? ReadAloudService)?.tts

/**
 * Called after each pumpServices: a new ReadAloudService's engine has Japanese and answers onInit(SUCCESS)
 * once. Robolectric's engine reports onDone as soon as the looper idles; the device holds it back so that
 * an utterance ends only on `tts-done`.
 */
fun Device.startTts() {
    val tts = readAloudTts ?: return
    val shadow = shadowOf(tts)
    val listener = shadow.utteranceProgressListener
    if (listener == null || listener is HeldUtterances) return
    ShadowTextToSpeech.addLanguageAvailability(Locale.JAPAN)
    tts.setOnUtteranceProgressListener(HeldUtterances(listener))
    shadow.onInitListener.onInit(TextToSpeech.SUCCESS)
}

/** `tts-done`: the speech engine finishes the utterance it is speaking. */
fun Device.ttsDone() {
    val tts = readAloudTts ?: return
    if (shadowOf(tts).isStopped) return
    (shadowOf(tts).utteranceProgressListener as? HeldUtterances)?.finish()
}

/** Passes the engine's reports to the app's listener, but keeps onDone until [finish]. */
private class HeldUtterances(private val app: UtteranceProgressListener) : UtteranceProgressListener() {
    private var speaking: String? = null

    override fun onStart(utteranceId: String?) {
        speaking = utteranceId
        app.onStart(utteranceId)
    }

    override fun onDone(utteranceId: String?) {}

    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) = app.onError(utteranceId)

    fun finish() {
        val id = speaking ?: return
        speaking = null
        app.onDone(id)
    }
}
