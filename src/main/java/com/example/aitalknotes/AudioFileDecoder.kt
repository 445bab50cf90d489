/*
 * Decodes the first audio track of a media URI with MediaExtractor and MediaCodec and streams it
 * to a callback as 16-bit mono PCM at AudioChunkRecorder.SAMPLE_RATE. decode feeds compressed
 * samples and drains decoded buffers in one loop, passing each buffer to toMono16k, which
 * downmixes and resamples. The resampler keeps its position and last sample in fields, so an
 * instance carries that state from block to block and across calls to decode.
 */
package com.example.aitalknotes

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException

/** 音声・動画ファイルの最初の音声トラックを 16kHz モノラル 16bit PCM へデコードする。 */
class AudioFileDecoder(private val context: Context, private val uri: Uri) {
    /**
     * Defaults used until the track or output format reports its own rate and channel count.
     */
    private var sampleRate = 16_000
    private var channels = 1
    // 線形補間の状態: 前ブロック末尾のサンプルと、次に出す位置（前ブロック末尾を 0 とした入力サンプル単位）
    private var prev = 0
    /**
     * pos starts at 1, the first real sample, so the initial prev of 0 is never emitted.
     */
    private var pos = 1.0

    fun decode(onPcm: (ByteArray) -> Unit, shouldStop: () -> Boolean) {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(context, uri, null)
            // The first track whose MIME type starts with audio/ is used, so a video file's audio
            // track is found the same way.
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IOException("このファイルには音声トラックがありません。音声を含むファイルを選んでください。")
            val format = extractor.getTrackFormat(track)
            readFormat(format)
            extractor.selectTrack(track)
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(format, null, null, 0)
            codec.start()
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            // Input and output are handled in the same pass, each waiting up to 10,000 µs, so
            // shouldStop is checked on every iteration.
            while (!shouldStop()) {
                if (!inputDone) {
                    val i = codec.dequeueInputBuffer(10_000)
                    if (i >= 0) {
                        val n = extractor.readSampleData(codec.getInputBuffer(i)!!, 0)
                        // A negative size means the extractor has no more samples; an empty buffer
                        // flagged end-of-stream tells the codec to flush.
                        if (n < 0) {
                            codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(i, 0, n, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val o = codec.dequeueOutputBuffer(info, 10_000)
                // A format change can alter the rate or channels mid-stream; it and other negative
                // codes produce no data.
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) readFormat(codec.outputFormat)
                if (o < 0) continue
                val out = codec.getOutputBuffer(o)!!
                out.position(info.offset)
                out.limit(info.offset + info.size)
                // Copied out before the buffer is returned to the codec, which may reuse it.
                val bytes = ByteArray(info.size).also { out.get(it) }
                codec.releaseOutputBuffer(o, false)
                if (bytes.isNotEmpty()) onPcm(toMono16k(bytes))
                // The loop ends only when the codec emits end-of-stream or shouldStop returns
                // true.
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
            }
        } finally {
            // Each codec cleanup step is wrapped so a failure there still lets the extractor be
            // released.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            extractor.release()
        }
    }

    private fun readFormat(f: MediaFormat) {
        if (f.containsKey(MediaFormat.KEY_SAMPLE_RATE)) sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        if (f.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
    }

    /** 16bit PCM（リトルエンディアン、チャンネル交互）をモノラルへ平均し、16kHz へ線形補間する。 */
    private fun toMono16k(pcm: ByteArray): ByteArray {
        // In stereo a frame is 4 bytes, so 3,840 bytes give 960 frames; a trailing partial frame
        // is ignored.
        val frames = pcm.size / (2 * channels)
        // mono[0] は前ブロック末尾
        val mono = IntArray(frames + 1)
        mono[0] = prev
        for (f in 0 until frames) {
            var sum = 0
            for (c in 0 until channels) {
                val b = (f * channels + c) * 2
                // The low byte is taken unsigned and the high byte sign-extended, giving a signed
                // 16-bit sample.
                sum += (pcm[b].toInt() and 0xff) or (pcm[b + 1].toInt() shl 8)
            }
            mono[f + 1] = sum / channels
        }
        // Input samples per output sample: 48 kHz gives 3.0. With 480 frames, pos runs 1, 4, …,
        // 478, producing 160 samples, and ends at 481.
        val step = sampleRate / AudioChunkRecorder.SAMPLE_RATE.toDouble()
        val out = ByteArrayOutputStream()
        while (pos <= frames) {
            val i = pos.toInt()
            // At the last frame, next is clamped to that frame, so the final sample is taken as
            // is.
            val next = mono[minOf(i + 1, frames)]
            val v = (mono[i] + (next - mono[i]) * (pos - i)).toInt()
            out.write(v and 0xff)
            out.write(v shr 8 and 0xff)
            pos += step
        }
        // Rebasing pos (481 becomes 1) and keeping the last sample lets the next block interpolate
        // across the boundary.
        pos -= frames
        prev = mono[frames]
        return out.toByteArray()
    }
}
