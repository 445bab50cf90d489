package com.example.aitalknotes

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Records the microphone at 16kHz / mono / 16bit and slices the continuous
 * PCM stream into chunks, each saved as an individual WAV file.
 *
 * Chunk boundaries are silence-triggered: a chunk is cut after a span of
 * consecutive sub-threshold frames, once a minimum duration has elapsed.
 * A hard ceiling forces a cut even if the speaker never pauses, and
 * requestCut() forces one at the next frame. The background noise floor
 * adapts slowly so steady room tone doesn't register as speech.
 */
class AudioChunkRecorder(
    private val outputDir: File,
    private val onChunkReady: (Chunk) -> Unit,
    private val onError: (String) -> Unit,
) {

    data class Chunk(
        val file: File?,
        val startMillis: Long,
        val endMillis: Long,
        val hasSpeech: Boolean,
    ) {
        /**
         * Integer division truncates, so 1,999 ms reports as 1 second.
         */
        val durationSeconds: Int get() = ((endMillis - startMillis) / 1000).toInt()
    }

    private var thread: Thread? = null
    private val running = AtomicBoolean(false)

    // Set by requestCut() to force a cut at the next frame boundary instead
    // of waiting for speech to pause again. Consumed (cleared) by the
    // recording thread after it acts on it.
    private val cutRequested = AtomicBoolean(false)

    fun start() {
        // A second start() while running does nothing.
        if (!running.compareAndSet(false, true)) return
        cutRequested.set(false)
        thread = Thread({ recordLoop() }, "AudioChunkRecorder").apply {
            priority = Thread.MAX_PRIORITY
            start()
        }
    }

    /** Cuts the current chunk at the next frame rather than waiting for the next pause. */
    fun requestCut() {
        cutRequested.set(true)
    }

    fun stop() {
        running.set(false)
        // Waits at most 3 s, so the loop may still be finishing when this returns.
        thread?.join(3_000)
        thread = null
    }

    @Suppress("MissingPermission")
    private fun recordLoop() {
        val minBufferSize = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        if (minBufferSize <= 0) {
            running.set(false)
            onError("この端末ではマイクの音声取り込みを初期化できませんでした。")
            return
        }

        val recorder = runCatching {
            AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBufferSize * 2, SAMPLE_RATE),
            )
        }.getOrNull()

        if (recorder == null || recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder?.release()
            running.set(false)
            onError("マイクを開けませんでした。他のアプリがマイクを使用していないか確認してください。")
            return
        }

        val frame = ShortArray(FRAME_SAMPLES)
        // 16,000 × 2 × 75 = 2,400,000 bytes, exactly MAX_CHUNK_MS worth of PCM.
        var pcm = ByteArrayOutputStream(SAMPLE_RATE * 2 * 75) // ~75s headroom, may regrow
        var chunkStartMillis = System.currentTimeMillis()
        var voicedFrames = 0
        var silentFrames = 0
        var framePeakRms = 0.0

        // Until a chunk with speech has been saved, cuts use the shorter
        // FIRST_MIN_CHUNK_MS / FIRST_MAX_CHUNK_MS limits.
        var firstChunk = true

        fun emitChunk(endMillis: Long) {
            // With 100 ms frames, 4 voiced frames reach MIN_SPEECH_MS.
            val hasSpeech = voicedFrames * FRAME_MS >= MIN_SPEECH_MS || framePeakRms >= PEAK_FORCE_RMS
            val file = if (hasSpeech) {
                val bytes = pcm.toByteArray()
                if (bytes.isEmpty()) {
                    null
                } else {
                    runCatching {
                        File(outputDir, "chunk_${chunkStartMillis}.wav").also {
                            writeWav(it, bytes)
                        }
                    }.getOrElse { e ->
                        onError("音声チャンクの保存に失敗しました: ${e.message}")
                        null
                    }
                }
            } else {
                null
            }

            // A chunk is reported even without speech or a file, so the caller sees every time
            // span. hasSpeech is false when saving failed.
            onChunkReady(Chunk(file, chunkStartMillis, endMillis, hasSpeech && file != null))

            pcm = ByteArrayOutputStream(SAMPLE_RATE * 2 * 75)
            // The next chunk starts exactly where this one ended, so the reported spans are
            // contiguous.
            chunkStartMillis = endMillis
            voicedFrames = 0
            silentFrames = 0
            framePeakRms = 0.0
            // The shorter first-chunk limits stay in force until a chunk with speech has actually
            // been saved.
            if (hasSpeech && file != null) firstChunk = false
        }

        // Seed the noise floor optimistically (quiet room) and let it adapt.
        var noiseFloor = 200.0

        try {
            recorder.startRecording()
            while (running.get()) {
                val read = recorder.read(frame, 0, frame.size)
                // Negative values are AudioRecord error codes, and zero means no data. Both back
                // off for 20 ms.
                if (read <= 0) {
                    Thread.sleep(20)
                    continue
                }

                val bytes = ByteArray(read * 2)
                var frameSumSquares = 0.0
                for (i in 0 until read) {
                    val sample = frame[i]
                    // The low byte comes first, giving the little-endian order WAV PCM uses.
                    bytes[i * 2] = (sample.toInt() and 0xFF).toByte()
                    bytes[i * 2 + 1] = ((sample.toInt() shr 8) and 0xFF).toByte()
                    frameSumSquares += sample.toDouble() * sample.toDouble()
                }
                pcm.write(bytes)

                val frameRms = sqrt(frameSumSquares / read)
                if (frameRms > framePeakRms) framePeakRms = frameRms

                // With a floor of 200 the threshold is 360. At the 80 minimum, 1.8 × 80 = 144, so
                // the 220 floor applies instead.
                if (frameRms > max(MIN_SPEECH_RMS, SPEECH_MULTIPLIER * noiseFloor)) {
                    voicedFrames++
                    silentFrames = 0
                } else {
                    silentFrames++
                    // Slow EMA so only sustained background noise lifts the floor.
                    noiseFloor = (noiseFloor * 0.97 + frameRms * 0.03)
                        .coerceIn(NOISE_FLOOR_MIN, NOISE_FLOOR_MAX)
                }

                val now = System.currentTimeMillis()
                val elapsed = now - chunkStartMillis
                val minChunkMs = if (firstChunk) FIRST_MIN_CHUNK_MS else MIN_CHUNK_MS
                val minChunkElapsed = elapsed >= minChunkMs
                // With 100 ms frames, 8 consecutive silent frames reach SILENCE_CUT_MS.
                val longEnough = minChunkElapsed && silentFrames * FRAME_MS >= SILENCE_CUT_MS
                val forceCut = elapsed >= MAX_CHUNK_MS ||
                    (firstChunk && elapsed >= FIRST_MAX_CHUNK_MS) ||
                    cutRequested.getAndSet(false)
                if (longEnough || forceCut) {
                    emitChunk(now)
                }
            }

            // Flush whatever audio is buffered when the session stops.
            emitChunk(System.currentTimeMillis())
        } catch (e: Throwable) {
            onError("文字起こし中にエラーが発生しました: ${e.message}")
        } finally {
            // stop() can throw if recording never started, so it is wrapped to make sure release()
            // still runs.
            runCatching { recorder.stop() }
            recorder.release()
            running.set(false)
        }
    }

    private fun writeWav(file: File, pcmData: ByteArray) {
        writeWav(file, pcmData, SAMPLE_RATE, 1)
    }

    companion object {
        const val SAMPLE_RATE = 16_000
        private const val FRAME_MS = 100
        /**
         * 16,000 × 100 / 1000 = 1,600 samples per frame.
         */
        private const val FRAME_SAMPLES = SAMPLE_RATE * FRAME_MS / 1000 // 1600
        // Shorter limits used until the first chunk with speech has been saved.
        private const val FIRST_MIN_CHUNK_MS = 5_000
        private const val FIRST_MAX_CHUNK_MS = 7_000
        private const val MIN_CHUNK_MS = 20_000       // minimum length before a pause can cut
        private const val MAX_CHUNK_MS = 75_000       // hard ceiling even if never silent
        private const val SILENCE_CUT_MS = 800        // pause length that triggers a cut
        private const val MIN_SPEECH_MS = 400         // below this (and no loud peak) the chunk has no speech
        private const val MIN_SPEECH_RMS = 220.0      // absolute floor of the speech threshold
        private const val SPEECH_MULTIPLIER = 1.8     // voiced when RMS > noiseFloor * this
        private const val PEAK_FORCE_RMS = 900.0      // a single frame this loud is treated as speech regardless
        private const val NOISE_FLOOR_MIN = 80.0
        private const val NOISE_FLOOR_MAX = 500.0
    }
}
