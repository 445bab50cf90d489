/*
 * Decodes an audio file into PCM, cuts it into 60-second chunks, saves each chunk as a temporary
 * WAV, sends it to the Gemini or OpenAI transcriber and groups the text into roughly five-minute
 * logs. run drives the decoder callback, which buffers bytes and feeds processChunk. processChunk
 * checks the daily request and cost limits before each send, records usage, and calls emitSegment
 * once 300 seconds have built up. The buffer, segment texts, time counters, carried-over tail and
 * stop flags are shared across these calls, and nothing resets them between calls to run. The
 * result lists the new log ids in the order they were created, along with a notice chosen by why
 * processing ended.
 */
package com.example.aitalknotes

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.ceil
import kotlin.math.max

/**
 * 音声ファイルを 60秒チャンク → WAV保存 → 選択中のプロバイダ(Gemini/OpenAI)で文字起こし
 * → 5分セグメント(FiveMinuteLog)保存 のパイプラインに流すコントローラ。
 *
 * 戻り値 [FileImportResult] には、この呼び出しで新規作成した5分ログIDが作成順に入る。
 */
class FileTranscribeController(
    private val context: Context,
    private val storage: AppStorage,
    private val provider: ApiProvider,
    private val apiKey: String,
    private val transcribeModel: String,
    private val vocabularyPrompt: String,
    private val baseMillis: Long,
    private val originalFileMillis: Long = 0L,
    private val durationSec: Int,
    private val fileName: String,
    private val dailyBudgetYen: Double = 150.0,
    private val maxApiRequestsPerDay: Int = 1000,
    private val onProgress: (processedSec: Int, doneChunks: Int, totalChunks: Int, partialText: String) -> Unit,
    private val onNotice: (String) -> Unit
) {
    companion object {
        // 1チャンクの秒数
        private const val CHUNK_SECONDS = 60
        /**
         * A segment closes once producedSec - segStartSec reaches 300, which is after five full
         * 60-second chunks.
         */
        private const val SEGMENT_SECONDS = 300.0
        // 16kHz 16bit mono = 32000 バイト/秒
        private const val BYTES_PER_SEC = 32000
        /**
         * 32000 * 60 = 1,920,000 bytes per full chunk.
         */
        private const val CHUNK_BYTES = BYTES_PER_SEC * CHUNK_SECONDS
    }

    /**
     * Chosen once at construction, and every provider other than Gemini goes to OpenAiTranscriber.
     */
    private val transcriber: ChunkTranscriber =
        if (provider == ApiProvider.Gemini) GeminiTranscriber else OpenAiTranscriber
    private val createdLogIds = mutableListOf<String>()
    private val buffer = ByteArrayOutputStream()
    /**
     * Texts of the current segment in chunk order; emitSegment joins them and then clears the
     * list.
     */
    private val segParts = mutableListOf<String>()
    /**
     * Advances only after a transcription attempt, whether it succeeded or failed. Early returns
     * in processChunk leave it unchanged, so that audio is not counted in the log timestamps.
     */
    private var producedSec = 0.0
    private var segStartSec = 0.0
    /**
     * For example, durationSec 150 gives ceil(2.5) = 3, and durationSec 0 still gives 1, so the
     * progress total is never zero.
     */
    private val totalChunks: Int = max(1, ceil(durationSec / CHUNK_SECONDS.toDouble()).toInt())
    private var doneChunks = 0
    // 次チャンクのプロンプトへ持ち越す直前結果の末尾
    private var lastTail = ""
    // 連続空結果カウンタ
    private var consecutiveEmpty = 0
    /**
     * Keeps the empty-result warning to one time per run.
     */
    private var emptyNoticeShown = false
    /**
     * Counts failed chunks in the current segment only; emitSegment resets it.
     */
    private var segErrors = 0
    private var stopRequested = false
    /**
     * quotaDisabled and capReached record why processing stopped, so the final notice and
     * cancelledByUser can tell these stops apart from a user cancel.
     */
    private var quotaDisabled = false
    private var capReached = false
    private var cancelledByUser = false
    /**
     * Used to throttle generic failure notices to at most one per 30 seconds.
     */
    private var lastFailureNoticeAt = 0L

    /**
     * [isCancelled] が true を返すと取り込みを中止する。
     * 戻り値は [FileImportResult]。
     */
    fun run(uri: Uri, isCancelled: () -> Boolean): FileImportResult {
        val decoder = AudioFileDecoder(context, uri)
        // 取り消し、または上限到達などによる内部停止要求で処理を止める
        fun shouldStop() = isCancelled() || stopRequested

        try {
            // The second argument is the stop predicate, so a cancel or an internal stop request
            // also ends decoding.
            decoder.decode(
                { pcm ->
                    buffer.write(pcm)
                    // CHUNK_BYTES 単位で取り出し、余りはバッファに戻す
                    while (buffer.size() >= CHUNK_BYTES && !shouldStop()) {
                        // Copies the whole buffer, keeps the first CHUNK_BYTES and writes the rest
                        // back. For example, 2,000,000 buffered bytes give a 1,920,000-byte chunk
                        // and leave 80,000 bytes.
                        val all = buffer.toByteArray()
                        val out = all.copyOfRange(0, CHUNK_BYTES)
                        buffer.reset()
                        if (all.size > CHUNK_BYTES) {
                            buffer.write(all, CHUNK_BYTES, all.size - CHUNK_BYTES)
                        }
                        // Every full chunk is counted as exactly 60 seconds of audio.
                        processChunk(out, CHUNK_SECONDS.toDouble())
                    }
                },
                ::shouldStop
            )
        } catch (e: Exception) {
            // A decode failure does not abort the run, so chunks transcribed before it still
            // become logs.
            onNotice(friendlyDecodeError(e))
        }
        // 上限到達・クォータ停止による停止はユーザー中止として扱わない
        cancelledByUser = isCancelled() && !capReached && !quotaDisabled
        // 端数(60秒未満の残り)を処理。取り消し/上限到達/クォータ停止時は
        // 追加の API 送信をしない(残り音声を追加課金しない)。
        if (!shouldStop()) {
            // The leftover duration comes from the byte count; for example, 480,000 bytes become
            // 15.0 seconds.
            val rest = buffer.toByteArray()
            buffer.reset()
            if (rest.isNotEmpty()) processChunk(rest, rest.size / BYTES_PER_SEC.toDouble())
        }
        // Flushes the last partial segment if at least half a second has passed or text is
        // pending. emitSegment still drops it if it spans under 1000 ms.
        if (producedSec - segStartSec >= 0.5 || segParts.isNotEmpty()) {
            emitSegment(producedSec)
        }
        // When several conditions hold, user cancel takes priority over quota, and quota over the
        // daily cap.
        val notice = when {
            cancelledByUser -> "取り込みを中止しました。ここまでの文字起こし ${createdLogIds.size}件を保存しました。"
            quotaDisabled -> "${provider.label}の利用枠が不足したため途中で停止しました。文字起こし ${createdLogIds.size}件を保存しました。"
            capReached -> "本日のAPI文字起こし上限に達したため途中で停止しました。文字起こし ${createdLogIds.size}件を保存しました。"
            createdLogIds.isEmpty() -> "文字起こしできる音声が見つかりませんでした。"
            else -> "ファイルの文字起こしが完了しました。${createdLogIds.size}件のログを作成しました。"
        }
        return FileImportResult(
            createdLogIds.toList(),
            cancelledByUser,
            notice
        )
    }

    /**
     * Sends one PCM chunk for transcription and records the result. It then advances the progress
     * and time counters, and may close a segment.
     */
    private fun processChunk(pcm: ByteArray, durSec: Double) {
        if (stopRequested) return
        if (pcm.isEmpty()) return

        // 1日のリクエスト回数上限（0=上限なし）も、概算上限と同じく送信の直前に確かめる
        if (maxApiRequestsPerDay > 0 && storage.loadDailyApiRequestCount() >= maxApiRequestsPerDay) {
            // The notice is shown only once, even if later chunks hit the same limit.
            if (!capReached) {
                capReached = true
                onNotice("本日のAPIリクエスト回数が上限（${maxApiRequestsPerDay}回）に達したため、取り込みを停止します。設定で上限を変更できます。")
            }
            stopRequested = true
            return
        }

        // 1日の概算上限（0=上限なし）を超えていないか、API送信の「直前」に最新の累計で確認する
        val currentTodayCost = storage.loadDailySpentYen()
        // For example, a 15-second remainder costs 0.25 of the per-minute rate.
        val chunkCost = (durSec / 60.0) * transcribeYenPerMinute(provider, transcribeModel)

        // A budget of 0 or less disables this check.
        if (dailyBudgetYen > 0 && currentTodayCost + chunkCost > dailyBudgetYen) {
            if (!capReached) {
                capReached = true
                onNotice("本日の概算合計が1日の上限（約%.0f円）に達したため、取り込みを停止します。設定で上限を変更できます。".format(dailyBudgetYen))
            }
            stopRequested = true
            return
        }

        // 利用枠不足が判明した後は送信しない
        if (quotaDisabled) {
            stopRequested = true
            return
        }

        // nanoTime keeps temporary file names distinct between chunks.
        val wavFile = File(storage.audioDir(), "import_${System.nanoTime()}.wav")
        // On failure, the return leaves processChunk, so this chunk is counted in neither the
        // progress nor producedSec.
        runCatching { writeWav(wavFile, pcm, AudioChunkRecorder.SAMPLE_RATE, 1) }
            .onFailure { e ->
                onNotice("音声チャンクの保存に失敗しました: ${e.message}")
                return
            }

        // プロンプトは「語彙 + 前チャンク末尾」。
        val prompt = buildString {
            // The vocabulary comes first, followed by up to 150 characters carried over from the
            // previous chunk.
            if (vocabularyPrompt.isNotBlank()) {
                append(vocabularyPrompt); append("\n")
            }
            append(lastTail)
        }
        // Filled by the onUsage callback; it stays at the default if the transcriber never reports
        // usage.
        var usage = TokenUsage()
        val estYen =
            (durSec / 60.0) * transcribeYenPerMinute(provider, transcribeModel)

        try {
            val raw = transcriber.transcribe(
                file = wavFile,
                model = transcribeModel,
                apiKey = apiKey,
                language = "ja",
                prompt = prompt,
                onUsage = { usage = it }
            )
            // 固有名詞の繰り返しハルシネーションを短い反復なら1つに畳む。
            // 畳んだかどうか(rolled)も保持し、持ち越し判断に使う。
            val collapsed = collapseRepetition(raw)
            // Counts as rolled only if collapsing removed more than 20 characters; for example,
            // 200 characters reduced to 150 qualifies.
            val rolled = raw.length > collapsed.length + 20
            // 区間境界の重複テキスト(直前と完全一致の断片)は除去
            val text = if (lastTail.isNotBlank() && collapsed.trim() == lastTail.trim()) "" else collapsed
            // Blank results and exact repeats of the previous tail leave lastTail and segParts
            // unchanged.
            if (text.isNotBlank()) {
                segParts += text
                // 反復を畳んだ結果は次のプロンプトへ持ち越さない
                if (!rolled) lastTail = text.takeLast(150)
                // Any non-blank result restarts the empty count.
                consecutiveEmpty = 0
            } else if (++consecutiveEmpty >= 3 && !emptyNoticeShown) {
                emptyNoticeShown = true
                onNotice("${provider.label}へ送信していますが、音声をうまく認識できていません（料金は発生します）。ファイルの音量やモデル設定をご確認ください。")
            }
            // Truncates, so 15.9 seconds are recorded as 15.
            val sec = durSec.toInt()
            storage.recordTranscribeUsage(sec, estYen, provider)
            storage.incrementDailyApiRequestCount()
            storage.addMonthlyUsage(sec, usage, estYen)
            storage.appendCostLog(
                CostLogEntry(
                    timeMillis = System.currentTimeMillis(),
                    model = transcribeModel,
                    kind = "transcribe",
                    audioSeconds = sec,
                    inputTokens = usage.inputTokens,
                    outputTokens = usage.outputTokens,
                    thinkingTokens = usage.thinkingTokens,
                    success = true,
                    estimatedYen = estYen
                )
            )
        } catch (e: QuotaExceededException) {
            // クォータ切れ以降は再試行しても無意味なので、
            // 「stopRequested」経路で即時中断する。
            quotaDisabled = true
            // A quota failure counts as a request and is logged at zero cost. It then stops
            // further sends through stopRequested.
            segErrors++
            storage.incrementDailyApiRequestCount()
            logFailedTranscribe(durSec.toInt())
            onNotice(e.message ?: "${provider.label}の利用枠（残高）がありません。")
            stopRequested = true
        } catch (e: Exception) {
            // エラーのチャンクは捨てる(前回プロンプトの持ち越しは維持)
            segErrors++
            storage.incrementDailyApiRequestCount()
            logFailedTranscribe(durSec.toInt())

            val now = System.currentTimeMillis()
            // Only the first failure in any 30-second window produces a notice; the others are
            // only logged.
            if (now - lastFailureNoticeAt > 30_000) {
                lastFailureNoticeAt = now
                val msg = e.message ?: ""
                // "timeout" is matched regardless of case.
                val friendly = if (msg.contains("timeout", true) || msg.contains("接続"))
                    "通信が不安定で、一部の音声を文字起こしできませんでした。電波の良い場所でお試しください（料金は発生しません）。"
                else
                    "一部の音声を文字起こしできませんでした。しばらくして改善しない場合は通信環境やAPIキーをご確認ください。"
                onNotice(friendly)
            }
        } finally {
            // The temporary WAV is removed whether the transcription succeeded or failed.
            wavFile.delete()
        }
        // Failed chunks still advance the counters, so later segment timestamps keep following the
        // audio position.
        doneChunks++
        producedSec += durSec
        // The partial text shows only the current segment, because segParts is cleared at every
        // boundary.
        onProgress(
            producedSec.toInt(),
            doneChunks,
            totalChunks,
            collapseRepetition(segParts.joinToString(" "))
        )
        if (producedSec - segStartSec >= SEGMENT_SECONDS) emitSegment(producedSec)
    }

    /**
     * Records a failed attempt with zero tokens and zero estimated cost.
     */
    private fun logFailedTranscribe(audioSeconds: Int) {
        storage.appendCostLog(
            CostLogEntry(
                timeMillis = System.currentTimeMillis(),
                model = transcribeModel,
                kind = "transcribe",
                audioSeconds = audioSeconds,
                inputTokens = 0,
                outputTokens = 0,
                thinkingTokens = 0,
                success = false,
                estimatedYen = 0.0
            )
        )
    }

    /**
     * Turns segParts into one FiveMinuteLog spanning segStartSec to endSec, then starts the next
     * segment at endSec.
     */
    private fun emitSegment(endSec: Double) {
        val content = collapseRepetition(
            segParts.joinToString(" ").replace(Regex("\\s+"), " ").trim()
        ).let {
            when {
                // A blank segment is labelled as an API error if any chunk failed, and as silence
                // otherwise.
                it.isBlank() && segErrors > 0 -> "文字起こし結果なし（音声APIエラー）"
                it.isBlank() -> "文字起こし結果なし（無音）"
                // 結果はあるが一部区間でエラーが出たことを日本語で明示する
                segErrors > 0 -> {
                    val note = "（注意: この時間帯には文字起こしに失敗した音声が${segErrors}件あります）"
                    "$it\n$note"
                }
                else -> it
            }
        }
        // For example, segStartSec 300 and endSec 600 give baseMillis + 300000 and baseMillis +
        // 600000.
        val start = baseMillis + (segStartSec * 1000).toLong()
        val end = baseMillis + (endSec * 1000).toLong()
        // Spans under one second are not saved, but the state below is still reset.
        if (end - start >= 1000) {
            val label = fileName.ifBlank { "取り込みファイル" }
            // An originalFileMillis of 0 is stored as null.
            val log = FiveMinuteLog(
                startMillis = start,
                endMillis = end,
                text = content,
                importedFrom = label,
                source = provider.label,
                importedOriginalMillis = if (originalFileMillis > 0L) originalFileMillis else null
            )
            LogStore.add(log)
            createdLogIds += log.id
        }
        segParts.clear()
        segErrors = 0
        segStartSec = endSec
    }

    /**
     * 音声デコード失敗時のユーザー向け説明。
     * 音声トラックに関するメッセージはそのまま返す。
     */
    private fun friendlyDecodeError(e: Exception): String {
        val msg = e.message ?: ""
        // Messages mentioning the audio track are shown unchanged; every other failure gets the
        // generic unreadable-file text.
        return if (msg.contains("音声トラック")) msg
        else "このファイルを読み込めませんでした。対応していない形式か、ファイルが壊れている可能性があります。"
    }
}
