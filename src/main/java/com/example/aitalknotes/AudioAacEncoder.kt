/*
 * Joins the PCM bodies of several WAV chunk files into one AAC-LC stream inside an MP4 file, and
 * reports where each chunk starts in the result. encode first works out each chunk's start offset
 * from the file sizes. It then sets up a MediaCodec encoder and a MediaMuxer and passes them to
 * writeAll, which sends every chunk's PCM through the single encoder in order and drains the
 * output into the muxer. The muxer track exists only after the encoder reports its output format,
 * so output must be drained before any sample is written. Afterwards encode releases both objects
 * and deletes the output when encoding failed or produced nothing.
 */
package com.example.aitalknotes

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.io.FileInputStream

/**
 * 16kHz/モノラル/16bit の複数 WAV チャンクを時間順に連結し、
 * MediaCodec+MediaMuxer で 1 本の AAC(LC) / MP4 ファイルへエンコードする。
 *
 *  - 全チャンクの PCM を同じエンコーダ入力へ順に流し込み、1 本の AAC ストリームとして書き出す。
 *  - MediaMuxer のトラックは INFO_OUTPUT_FORMAT_CHANGED で得た出力フォーマットで追加する。
 */
object AudioAacEncoder {

    /**
     * Each file is taken to have exactly this many header bytes before its PCM, and both the
     * offset math and the skip in writeAll rely on that.
     */
    private const val WAV_HEADER_BYTES = 44
    private const val TIMEOUT_US = 10_000L
    /**
     * Serves as both the read buffer size and the KEY_MAX_INPUT_SIZE hint, so one read is meant to
     * fit in a single input buffer.
     */
    private const val MAX_INPUT_BYTES = 16_384

    /**
     * @param chunkFiles 保存済み .wav(先頭から時間順に渡す想定)
     * @param outFile 出力先(MP4)
     * @return 各チャンクの出力ファイル上での開始位置(ミリ秒)。失敗時は null
     */
    fun encode(
        chunkFiles: List<File>,
        outFile: File,
        sampleRate: Int = AudioChunkRecorder.SAMPLE_RATE,
        bitRate: Int = 32_000,
    ): List<Int>? {
        if (chunkFiles.isEmpty()) return null

        // 各チャンクの開始位置は、それより前のチャンクの PCM 累計バイト数から求める。
        val chunkOffsetsMs = ArrayList<Int>(chunkFiles.size)
        val totalPcmBytes = run {
            // At 16000 Hz, with 2 bytes per sample, this gives 32.0 bytes per millisecond.
            val bytesPerMs = sampleRate * 2 / 1000.0 // 16bit mono
            var acc = 0L
            for (file in chunkFiles) {
                // Each offset is the PCM total of the earlier chunks. For example, a first file of
                // 320044 bytes adds 320000 PCM bytes, so the second chunk starts at 320000 / 32.0
                // = 10000 ms.
                chunkOffsetsMs.add((acc / bytesPerMs).toInt())
                // A file shorter than the header counts as zero bytes, not as a negative length.
                acc += (file.length() - WAV_HEADER_BYTES).coerceAtLeast(0L)
            }
            acc
        }
        // Every file held only a header, or had length 0, so there is no audio to encode.
        if (totalPcmBytes <= 0L) return null

        var codec: MediaCodec? = null
        var muxer: MediaMuxer? = null
        // Any exception during setup or in writeAll is logged and makes result false; codec and
        // muxer stay assigned, so they are still cleaned up below.
        val result = runCatching {
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_INPUT_BYTES)
            }
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
                configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                start()
            }

            muxer = MediaMuxer(outFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

            writeAll(codec!!, muxer!!, chunkFiles, sampleRate)
            true
        }.onFailure { e ->
            Log.w("AudioSave", "encode error: $e")
        }.getOrDefault(false)

        // Each teardown call has its own runCatching, so one failing step, such as stopping a
        // muxer that never started, does not skip the rest.
        runCatching { codec?.stop() }
        runCatching { codec?.release() }
        runCatching { muxer?.stop() }
        runCatching { muxer?.release() }

        // Success needs both a clean run and a non-empty output file; otherwise any partial file
        // is removed and null is returned.
        return if (!result || !outFile.exists() || outFile.length() == 0L) {
            Log.w("AudioSave", "encode aborted ok=$result exists=${outFile.exists()} size=${outFile.length()}")
            runCatching { outFile.delete() }
            null
        } else {
            chunkOffsetsMs
        }
    }

    private fun writeAll(codec: MediaCodec, muxer: MediaMuxer, chunkFiles: List<File>, sampleRate: Int) {
        val bufferInfo = MediaCodec.BufferInfo()
        var muxTrack = -1
        var muxStarted = false
        var eosQueued = false

        // Takes encoder output until none is ready. With waitForEos it keeps waiting through
        // timeouts until the end-of-stream buffer arrives, and in either mode it returns on that
        // buffer.
        fun drain(waitForEos: Boolean) {
            while (true) {
                val idx = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
                when {
                    idx == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                        // 入力追加後の drain は「取り出せる分だけ」で十分(次の入力追加で再度回る)。
                        // EOS送信後の最終 drain だけは EOS 出力が出るまで待つ。
                        if (!waitForEos || eosQueued) return
                    }
                    // The muxer can start only after its track is added with the encoder's actual
                    // output format, and this happens just once.
                    idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        if (!muxStarted) {
                            muxTrack = muxer.addTrack(codec.outputFormat)
                            muxer.start()
                            muxStarted = true
                        }
                    }
                    idx >= 0 -> {
                        val outBuf = codec.getOutputBuffer(idx)
                        val isConfig = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                        // Config buffers are skipped because the muxer already received that data
                        // through the output format; samples that arrive before the muxer starts
                        // are dropped.
                        if (outBuf != null && bufferInfo.size > 0 && !isConfig && muxStarted) {
                            outBuf.position(bufferInfo.offset)
                            outBuf.limit(bufferInfo.offset + bufferInfo.size)
                            muxer.writeSampleData(muxTrack, outBuf, bufferInfo)
                        }
                        codec.releaseOutputBuffer(idx, false)
                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            eosQueued = true
                            return
                        }
                    }
                    else -> Unit // その他の INFO_* は無視して取り出しを続ける
                }
            }
        }

        // 出力タイムスタンプはエンコーダへ渡した累計サンプル数から求める。
        var totalSamples = 0L

        for (chunk in chunkFiles) {
            val input = FileInputStream(chunk)
            try {
                // WAVヘッダ(44byte)を読み飛ばし、PCM本体のみをエンコーダへ流す。
                var skipped = 0L
                // skip may move fewer bytes than asked, so it repeats until the header is passed
                // or the stream ends.
                while (skipped < WAV_HEADER_BYTES) {
                    val s = input.skip(WAV_HEADER_BYTES - skipped)
                    if (s <= 0L) break
                    skipped += s
                }

                val buf = ByteArray(MAX_INPUT_BYTES)
                while (true) {
                    val n = input.read(buf)
                    if (n <= 0) break
                    var off = 0
                    while (off < n) {
                        val inIdx = codec.dequeueInputBuffer(TIMEOUT_US)
                        // No input buffer is free yet, so draining output lets the encoder free
                        // one, and the same offset is tried again.
                        if (inIdx < 0) {
                            drain(waitForEos = false)
                            continue
                        }
                        val inBuf = codec.getInputBuffer(inIdx)
                        if (inBuf == null) continue
                        inBuf.clear()
                        val chunkLen = minOf(inBuf.capacity(), n - off)
                        // 16bit PCM のサンプル境界を崩さないよう 2 の倍数へ切り捨てる。
                        val safeLen = chunkLen - (chunkLen % 2)
                        // A single leftover byte gives safeLen 0. The empty buffer is still queued
                        // so it goes back to the codec, and that byte is dropped.
                        if (safeLen <= 0) { codec.queueInputBuffer(inIdx, 0, 0, 0, 0); break }
                        inBuf.put(buf, off, safeLen)
                        // Timestamps come from the samples queued so far, not from wall time;
                        // after 16000 samples at 16000 Hz the next buffer gets 1_000_000 us.
                        val pts = totalSamples * 1_000_000L / sampleRate
                        codec.queueInputBuffer(inIdx, 0, safeLen, pts, 0)
                        totalSamples += (safeLen / 2).toLong()
                        off += safeLen
                        drain(waitForEos = false)
                    }
                }
            } finally {
                input.close()
            }
        }

        // EOS を流し込み、出力側の EOS まで取り出す。
        while (true) {
            // Once an input slot is free, an empty buffer with the end-of-stream flag is queued,
            // timestamped just after the last sample.
            val inIdx = codec.dequeueInputBuffer(TIMEOUT_US)
            if (inIdx < 0) {
                drain(waitForEos = false)
                continue
            }
            val pts = totalSamples * 1_000_000L / sampleRate
            codec.queueInputBuffer(inIdx, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            break
        }
        // Blocks until the encoder emits its end-of-stream buffer, so every encoded frame reaches
        // the muxer before encode stops it.
        drain(waitForEos = true)
    }
}
