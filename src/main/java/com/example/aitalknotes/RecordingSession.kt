package com.example.aitalknotes

import java.io.File

/**
 * 1回の録音の文字起こしとログ分け。呼び出しはすべて録音サービスの同じ1本の作業スレッドから来る。
 * 文字起こし結果を5分ごとの FiveMinuteLog にまとめ、API 送信の前に同意・キー・1日の上限を確かめる。
 */
internal class RecordingSession(
    private val storage: AppStorage,
    private val settings: AppSettings,
    val startedAt: Long,
    /** 録音中のチャンクを次のフレームで切るよう録音側へ頼む（5分の区切りをチャンク境界に合わせる）。 */
    private val onCut: () -> Unit,
    /** 録音を止めるよう録音サービスへ頼む（上限・自動停止・利用枠切れ）。 */
    private val onStop: () -> Unit,
) {
    private class Part(val file: File?, val atMillis: Long, val text: String)

    private val choice = settings.transcribeChoice
    private val provider = if (choice == TranscribeChoice.Gemini) ApiProvider.Gemini else ApiProvider.OpenAI
    private val model = if (provider == ApiProvider.Gemini) settings.geminiModel else settings.transcribeModel
    private val transcriber: ChunkTranscriber = if (provider == ApiProvider.Gemini) GeminiTranscriber else OpenAiTranscriber
    private val vocabularyPrompt = vocabularyPrompt(storage.loadVocabulary())
    private val parts = mutableListOf<Part>()
    private var segStart = startedAt
    private var cutAsked = false
    private var live = ""
    private var lastTail = ""
    private var lastTextAt = startedAt
    private var stopping = false

    /** 端末の音声認識の結果1件。 */
    fun onText(text: String, now: Long) {
        if (text.isBlank()) return
        parts += Part(null, now, text.trim())
        addLive(text.trim(), now)
    }

    /** 録音チャンク1件。発話のないチャンクは送らない。 */
    fun onChunk(chunk: AudioChunkRecorder.Chunk) {
        val file = chunk.file
        if (chunk.hasSpeech && file != null && !storage.isChunkProcessed(chunk.startMillis)) {
            val text = if (stopping) "" else send(file, chunk.startMillis, (chunk.endMillis - chunk.startMillis) / 1000.0)
            parts += Part(file, chunk.startMillis, text)
            if (text.isNotBlank()) addLive(text, System.currentTimeMillis())
        } else {
            file?.delete()
        }
        if (chunk.endMillis - segStart >= SEGMENT_MS) emitSegment(chunk.endMillis)
    }

    /** 毎秒呼ばれる。結果のない時間が続けば自動停止し、5分たてばログを区切る。 */
    fun tick(now: Long) {
        if (stopping) return
        val minutes = settings.autoStopNoResultMinutes
        if (minutes > 0 && now - lastTextAt >= minutes * 60_000L) {
            stop("${minutes}分間文字起こしの結果がなかったため、録音を自動で停止しました。")
            return
        }
        if (now - segStart < SEGMENT_MS) return
        if (choice == TranscribeChoice.AppStandard) emitSegment(now)
        else if (!cutAsked) {
            cutAsked = true
            onCut()
        }
    }

    /** 録音の終わり。残りをログにする。 */
    fun finish(now: Long) {
        emitSegment(now)
    }

    private fun addLive(text: String, now: Long) {
        live = if (live.isEmpty()) text else "$live $text"
        lastTextAt = now
        RecordingHub.updateLive(live)
        RecordingHub.update(lastTranscribedAt = now)
    }

    private fun stop(notice: String) {
        if (stopping) return
        stopping = true
        RecordingHub.postNotice(notice)
        onStop()
    }

    /** 送信前に止めるべき理由。上限によるものは「上限」を含む（設定への案内として表示される）。 */
    private fun limitNotice(sec: Double, yen: Double): String? {
        val s = settings
        return when {
            !s.apiCostConsent -> "API料金への同意がないため録音を停止しました。設定画面で同意してください。"
            storage.loadKey(provider).isNullOrBlank() -> "${provider.label}のAPIキーが未設定のため録音を停止しました。設定画面で入力してください。"
            s.maxTranscribeMinutesPerDay > 0 && storage.loadTranscribeUsage().usedSeconds + sec > s.maxTranscribeMinutesPerDay * 60 ->
                "本日の文字起こし時間の上限（${s.maxTranscribeMinutesPerDay}分）に達したため録音を停止しました。設定で上限を変更できます。"
            s.dailyBudgetYen > 0 && storage.loadDailySpentYen() + yen > s.dailyBudgetYen ->
                "本日の概算合計が1日の上限（約%.0f円）に達したため録音を停止しました。設定で上限を変更できます。".format(s.dailyBudgetYen)
            s.maxApiRequestsPerDay > 0 && storage.loadDailyApiRequestCount() >= s.maxApiRequestsPerDay ->
                "本日のAPI呼び出し回数の上限（${s.maxApiRequestsPerDay}回）に達したため録音を停止しました。設定で上限を変更できます。"
            else -> null
        }
    }

    /** チャンクを API で文字起こしし、FileTranscribeController と同じく使用量を記録する。失敗時は空文字。 */
    private fun send(file: File, chunkId: Long, durSec: Double): String {
        val estYen = durSec / 60.0 * transcribeYenPerMinute(provider, model)
        limitNotice(durSec, estYen)?.let { stop(it); return "" }
        val prompt = buildString {
            if (vocabularyPrompt.isNotBlank()) { append(vocabularyPrompt); append("\n") }
            append(lastTail)
        }
        val sec = durSec.toInt()
        var usage = TokenUsage()
        storage.markChunkProcessed(chunkId)
        storage.incrementDailyApiRequestCount()
        return try {
            val raw = transcriber.transcribe(file, model, storage.loadKey(provider).orEmpty(), "ja", prompt) { usage = it }
            val collapsed = collapseRepetition(raw)
            // 反復を畳んだ結果は次のプロンプトへ持ち越さない。直前と同じ断片は捨てる。
            val rolled = raw.length > collapsed.length + 20
            val text = if (lastTail.isNotBlank() && collapsed.trim() == lastTail.trim()) "" else collapsed.trim()
            if (text.isNotBlank() && !rolled) lastTail = text.takeLast(150)
            storage.recordTranscribeUsage(sec, estYen, provider)
            storage.addMonthlyUsage(sec, usage, estYen)
            storage.appendCostLog(costEntry(sec, usage, true, estYen))
            text
        } catch (e: QuotaExceededException) {
            storage.appendCostLog(costEntry(sec, TokenUsage(), false, 0.0))
            stop(e.message ?: "${provider.label}の利用枠（残高）がありません。")
            ""
        } catch (e: Exception) {
            storage.appendCostLog(costEntry(sec, TokenUsage(), false, 0.0))
            RecordingHub.postNotice("一部の音声を文字起こしできませんでした。録音は続けています。改善しない場合は通信環境やAPIキーをご確認ください。")
            ""
        }
    }

    private fun costEntry(sec: Int, usage: TokenUsage, success: Boolean, yen: Double) = CostLogEntry(
        timeMillis = System.currentTimeMillis(), model = model, kind = "transcribe", audioSeconds = sec,
        inputTokens = usage.inputTokens, outputTokens = usage.outputTokens, thinkingTokens = usage.thinkingTokens,
        success = success, estimatedYen = yen,
    )

    /** ここまでの部分を1件のログにする（文字のない区間はログにしない）。音声を残す設定なら AAC にまとめて付ける。 */
    private fun emitSegment(end: Long) {
        val text = collapseRepetition(parts.joinToString(" ") { it.text }.replace(Regex("\\s+"), " ").trim())
        val files = parts.mapNotNull { it.file }
        if (text.isNotEmpty()) {
            val log = FiveMinuteLog(
                startMillis = segStart, endMillis = end, text = text, source = choice.label,
                audioMarks = parts.map { AudioMark((it.atMillis - segStart).toInt(), it.text) },
            )
            LogStore.add(log)
            if (settings.keepAudio && files.isNotEmpty()) {
                val out = storage.audioFileForLog(log.id)
                AudioAacEncoder.encode(files, out)?.let { offsets ->
                    val withAudio = parts.filter { it.file != null }
                    LogStore.attachAudio(log.id, out.absolutePath, withAudio.mapIndexed { i, p -> AudioMark(offsets[i], p.text) })
                }
                storage.enforceAudioRetention(settings.audioRetentionDays, settings.audioMaxTotalMb)
                storage.deleteExpiredAudioFiles()
            }
        }
        files.forEach { it.delete() }
        parts.clear()
        segStart = end
        cutAsked = false
    }

    companion object {
        const val SEGMENT_MS = 5 * 60_000L
    }
}
