package com.example.aitalknotes

import android.media.MediaFormat
import android.os.Bundle
import android.speech.SpeechRecognizer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowSpeechRecognizer

/** `speak TEXT`: the speech recognizer returns TEXT. */
fun Device.speak(text: String) {
    val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer() ?: error("no speech recognizer is listening")
    shadowOf(recognizer).triggerOnResults(Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    })
    waitSeconds(0.2) // the app hands the result to its worker thread
}

/** `mic WAV-FILE`: the microphone hears that WAV at real-time pace, then silence. */
fun Device.mic(wav: File) {
    val bytes = wav.readBytes()
    var data = 12
    while (String(bytes, data, 4, Charsets.US_ASCII) != "data") data += 8 + leInt(bytes, data + 4)
    val pcm = ByteBuffer.wrap(bytes, data + 8, leInt(bytes, data + 4)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    hear(ShortArray(pcm.remaining()).also { pcm.get(it) })
    // The app keeps recordings as AAC: the codec hands the PCM through (the muxer writes what it gets).
    ShadowMediaCodec.addEncoder(
        MediaFormat.MIMETYPE_AUDIO_AAC,
        ShadowMediaCodec.CodecConfig(16_384, 16_384) { input, output -> output.put(input) },
    )
}

/** A quiet room until `mic` is used, so recording never reads faster than real time. */
fun Device.quietMic() = hear(ShortArray(0))

private fun hear(samples: ShortArray) {
    var start = 0L
    var pos = 0L
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            if (start == 0L) start = System.currentTimeMillis()
            val due = start + (pos + sizeInShorts) * 1000 / AudioChunkRecorder.SAMPLE_RATE
            Thread.sleep((due - System.currentTimeMillis()).coerceAtLeast(0L))
            for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = samples.getOrElse((pos + i).toInt()) { 0 }
            pos += sizeInShorts
            return sizeInShorts
        }
    })
}

private fun leInt(b: ByteArray, at: Int) =
    (b[at].toInt() and 0xFF) or (b[at + 1].toInt() and 0xFF shl 8) or (b[at + 2].toInt() and 0xFF shl 16) or (b[at + 3].toInt() shl 24)
