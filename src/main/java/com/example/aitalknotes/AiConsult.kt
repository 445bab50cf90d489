/*
 * Builds AI consultation requests from transcription logs and sends them within the user's daily
 * limits. aiDraftOf turns logs into a draft, and apiSendRefused checks the key and
 * apiLimitMessage's limits. sendToAi is the shared path: it sends on the IO dispatcher, records
 * usage and cost, and hands the answer back on the main thread. sendConsultation stores answers in
 * history. The reservation functions keep a timed session running, and commentOnNewLogs pushes
 * newly arrived logs through the same path, appending each reply to the reservation state.
 */
package com.example.aitalknotes

import androidx.lifecycle.viewModelScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 予約の既定の目的（loadPurposes にはない）。 */
val reservationDefaultPurpose = ConsultationPurpose(
    id = "purpose_reservation",
    name = "全文コメント",
    instruction = "新しく届いた文字起こしの全文に目を通し、内容へのコメントを短く返してください。",
)

/** ログから相談の下書きを作る。対象時間は最初の開始から最後の終了まで。 */
fun aiDraftOf(logs: List<FiveMinuteLog>): AiDraft {
    // Sorting fixes the order of logIds and of the combined body. The end is the largest
    // endMillis, not the last log's, so a long earlier log can set it. An empty list gives 0 for
    // both times and a count of 0.
    val sorted = logs.sortedWith(SelectedLogsComparator())
    val start = sorted.firstOrNull()?.startMillis ?: 0L
    val end = sorted.maxOfOrNull { it.endMillis } ?: 0L
    // The day is repeated only when the range crosses a day: 10:00 to 10:25 on one day shows the
    // end as 10:25, while 23:50 to 00:15 shows the end with its day.
    val endLabel = if (formatDay(end) == formatDay(start)) formatTime(end) else formatDay(end) + " " + formatTime(end)
    return AiDraft(
        logIds = sorted.map { it.id },
        targetTime = "${formatDay(start)} ${formatTime(start)}〜$endLabel",
        selectedLogCount = sorted.size,
        body = PromptBuilder.combineLogs(sorted),
    )
}

/** 設定のプロバイダーで使うモデル。 */
fun AppSettings.aiModel(): String = if (provider == ApiProvider.Gemini) geminiModel else openAiModel

/**
 * 今回の送信（概算入力 [inputYen] 円）で1日の上限を超えるなら「上限」を含む案内を、超えなければ null を返す。
 * どの上限も 0 なら上限なし。
 */
fun apiLimitMessage(s: AppSettings, usage: ApiUsageState, spentYen: Double, requests: Int, inputYen: Double): String? = when {
    // Checks run in this order and the first hit wins. Counts include this send, so with a limit
    // of 10 and 10 sends already made, the 11th is refused.
    s.maxApiSendsPerDay > 0 && usage.sendCount + 1 > s.maxApiSendsPerDay ->
        "本日のAI送信回数の上限（${s.maxApiSendsPerDay}回）に達しています。設定で上限を変更できます。"
    s.maxApiInputYenPerDay > 0 && usage.estimatedInputYen + inputYen > s.maxApiInputYenPerDay ->
        "本日のAI送信の概算入力額が上限（約%.0f円）を超えるため送信しません。設定で上限を変更できます。".format(s.maxApiInputYenPerDay)
    // Budget example: with a limit of 100 yen, 99.5 already spent and this prompt estimated at 1.0
    // gives 100.5, so it is refused; a total of exactly 100 passes.
    s.dailyBudgetYen > 0 && spentYen + inputYen > s.dailyBudgetYen ->
        "本日の概算合計が1日の上限（約%.0f円）を超えるため送信しません。設定で上限を変更できます。".format(s.dailyBudgetYen)
    s.maxApiRequestsPerDay > 0 && requests + 1 > s.maxApiRequestsPerDay ->
        "本日のAPI呼び出し回数の上限（${s.maxApiRequestsPerDay}回）に達しています。設定で上限を変更できます。"
    else -> null
}

/** APIキーがないか上限を超えるなら、その案内を settingsActionMessage に出して true を返す。 */
fun AppViewModel.apiSendRefused(prompt: String): Boolean {
    val s = settings.value
    // A missing key is reported before any limit, so limits are not checked without a key.
    val message = if (storage.loadKey(s.provider).isNullOrBlank()) {
        "${s.provider.label}のAPIキーが未設定です。設定で入力してください。"
    } else {
        apiLimitMessage(
            s, storage.loadApiUsage(), storage.loadDailySpentYen(), storage.loadDailyApiRequestCount(),
            estimateInputYen(s.provider, prompt.length, s.aiModel()),
        )
    }
    // With no message this returns false and leaves settingsActionMessage untouched; otherwise the
    // message is shown and callers must not send.
    settingsActionMessage.value = message ?: return false
    return true
}

/**
 * 相談と予約で共通の API 送信。キーと上限を確かめ、[send] を IO スレッドで呼び、使用量を記録して、
 * 回答をメインスレッドで [onAnswer] に渡す。失敗は記録して userMessage で伝える。
 */
fun AppViewModel.sendToAi(
    prompt: String,
    send: suspend (provider: ApiProvider, model: String, key: String, usage: Ref.ObjectRef<TokenUsage?>) -> String,
    onAnswer: (String) -> Unit,
) {
    // Provider, model, key and estimate are captured now, so a settings change during the request
    // does not affect this send or its bookkeeping.
    if (apiSendRefused(prompt)) return
    val s = settings.value
    val provider = s.provider
    val model = s.aiModel()
    val key = storage.loadKey(provider).orEmpty()
    val inputYen = estimateInputYen(provider, prompt.length, model)
    viewModelScope.launch {
        // The send callback may fill this with token counts; it stays null if none are reported.
        val usage = Ref.ObjectRef<TokenUsage?>()
        val result = withContext(Dispatchers.IO) {
            runCatching { send(provider, model, key, usage) }.also {
                val u = usage.element ?: TokenUsage()
                // Without reported usage, the cost falls back to the character-based input
                // estimate; with it, input tokens and output plus thinking tokens are priced
                // separately.
                val yen = if (usage.element == null) inputYen
                else estimateInputYen(provider, u.inputTokens, model) + estimateOutputYen(provider, u.outputTokens + u.thinkingTokens, model)
                // Usage totals and monthly cost grow only on success, but the request counter and
                // cost log record every attempt, failures with a cost of 0.
                if (it.isSuccess) {
                    storage.recordApiUsage(prompt.length, inputYen, provider)
                    storage.addMonthlyUsage(0, u, yen)
                }
                storage.incrementDailyApiRequestCount()
                storage.appendCostLog(
                    CostLogEntry(
                        System.currentTimeMillis(), model, "answer", 0, u.inputTokens, u.outputTokens,
                        u.thinkingTokens, it.isSuccess, if (it.isSuccess) yen else 0.0,
                    )
                )
            }
        }
        // onAnswer runs after withContext returns, so it is back on viewModelScope's main
        // dispatcher and can change Compose state directly.
        result.onSuccess(onAnswer).onFailure {
            userMessage.value = "${provider.label}へのAI送信に失敗しました。通信環境やAPIキーをご確認ください。（${it.message}）"
        }
    }
}

/** 選んだログの相談を API で送り、回答を履歴の先頭に保存する。 */
fun AppViewModel.sendConsultation(draft: AiDraft, role: UserRole?, purpose: ConsultationPurpose, style: ResponseStyle, question: String) {
    userMessage.value = "AIに送信しています…"
    // The prompt sent is whatever promptPreview holds now, not rebuilt from the arguments; those
    // arguments only label the saved answer.
    sendToAi(promptPreview.value, { p, m, k, u -> sendOpenAiRequest(this, p, m, k, u) }) { body ->
        val answer = SavedAiAnswer(
            targetTime = draft.targetTime, role = role?.name.orEmpty(), purpose = purpose.name,
            responseStyle = style.label, question = question, body = body,
        )
        addAiAnswer(answer)
        // The source logs are marked as sent to AI only after a successful answer.
        LogStore.updateAll(draft.logIds) { it.copy(aiSent = true) }
        userMessage.value = "AIの回答を履歴に保存しました。"
        val s = settings.value
        if (s.readAloudAutoPlay) readAloud.play(answer.id, answer.body, s.readAloudSpeed)
    }
}

/** 予約を始める。APIキーがなければ案内だけ出す。 */
fun AppViewModel.startReservation(minutes: Int, purposeName: String) {
    val now = System.currentTimeMillis()
    val provider = settings.value.provider
    // Only the key is checked here; the limits are checked on each later send.
    if (storage.loadKey(provider).isNullOrBlank()) {
        settingsActionMessage.value = "${provider.label}のAPIキーが未設定です。設定で入力してください。"
        return
    }
    // The Long multiplier keeps large minute counts from overflowing Int: 30 minutes ends
    // 1,800,000 ms after now.
    reservation.value = ReservationState(
        active = true, startedAtMillis = now, endsAtMillis = now + minutes * 60_000L,
        durationMinutes = minutes, purpose = purposeName,
    )
    // 残り時間の表示を10秒ごとに進め、終了時刻を過ぎたら終える（別の予約が始まるか終われば止まる）
    viewModelScope.launch(Dispatchers.Default) {
        // The loop is tied to this reservation by its start time, so starting another reservation
        // or ending this one lets it exit at its next check. The first tick comes 10 seconds after
        // the start.
        while (reservation.value.let { it.active && it.startedAtMillis == now }) {
            delay(10_000)
            withContext(Dispatchers.Main) {
                reservationNow.longValue = System.currentTimeMillis()
                endReservationIfOver()
            }
        }
    }
}

/** 終了時刻を過ぎた予約を終える。終えたら true。 */
fun AppViewModel.endReservationIfOver(): Boolean {
    val r = reservation.value
    // Returns false for an inactive reservation or before the end time; ending also clears paused.
    if (!r.active || System.currentTimeMillis() < r.endsAtMillis) return false
    reservation.value = r.copy(active = false, paused = false)
    return true
}

/**
 * 予約中（一時停止でなく終了時刻前）なら、[newLogs] のうち logs にまだなかったものを1つのプロンプトで送り、
 * 返ってきたコメントを予約に加える。終了時刻を過ぎていれば予約を終える。
 */
fun AppViewModel.commentOnNewLogs(newLogs: List<FiveMinuteLog>) {
    val r = reservation.value
    // The expiry check runs before the pause check, so an expired reservation is ended even while
    // paused; r still holds the state read before it.
    if (!r.active || endReservationIfOver() || r.paused) return
    // Only logs not yet in the current list count as new; with nothing new, no request is made.
    val known = logs.mapTo(HashSet()) { it.id }
    val fresh = newLogs.filter { it.id !in known }
    if (fresh.isEmpty()) return
    // The purpose is matched by name; if the saved one is gone, the built-in full-text comment
    // purpose is used.
    val purpose = storage.loadPurposes().firstOrNull { it.name == r.purpose } ?: reservationDefaultPurpose
    val prompt = PromptBuilder.build(aiDraftOf(fresh), null, purpose, ResponseStyle.AnswerOnly, "")
    // The callback puts token usage into the Ref from sendToAi so the cost is priced from real
    // counts. The reply handler reads the reservation again, so comments added in the meantime are
    // kept.
    sendToAi(prompt, { p, m, k, u -> aiProvider(p).send(prompt, m, k) { u.element = it } }) { body ->
        val cur = reservation.value
        reservation.value = cur.copy(latestComment = body, comments = cur.comments + body)
    }
}
