/*
 * Holds the user-changeable app-wide settings as an immutable data class with defaults, and
 * derives a few values from them: whether audio is kept, which of three transcription choices
 * applies, and the shared text with an optional prefix.
 */
package com.example.aitalknotes

/** ユーザーが変更するアプリ全体の設定 */
data class AppSettings(
    val openAiModel: String = "gpt-5.4-mini",
    val apiCostConsent: Boolean = false,
    val alwaysConfirmBeforeApiSend: Boolean = true,
    val transcriptionEngine: TranscriptionEngine = TranscriptionEngine.AndroidSpeech,
    val transcribeModel: String = "gpt-4o-mini-transcribe",
    val blockScreenCapture: Boolean = true,
    val provider: ApiProvider = ApiProvider.Gemini,
    val geminiModel: String = "gemini-2.5-flash-lite",
    val autoStopNoResultMinutes: Int = 0,
    val logsCollapsedByDate: Boolean = false,
    /** 0=無制限（アプリの上限なし）。例: 150 → 1日150円まで */
    val dailyBudgetYen: Double = 150.0,
    /** 1日あたりの要約 API 呼び出し上限回数。0=上限なし */
    val maxApiRequestsPerDay: Int = 1000,
    /** 1日あたりの音声文字起こし累計（分）。0=上限なし */
    val maxTranscribeMinutesPerDay: Int = 120,
    /** 1日あたりの文字送信（要約）回数上限。0=上限なし */
    val maxApiSendsPerDay: Int = 20,
    /** 1日あたりの概算入力額（円）。0=上限なし */
    val maxApiInputYenPerDay: Double = 50.0,
    val readAloudAutoPlay: Boolean = false,
    val readAloudSpeed: Float = 1.0f,
    val readAloudResumeAfterInterruption: Boolean = true,
    /**
     * シェア時に本文の前に付ける文言。空なら付けない。
     * 例: 「以下は音声の文字起こしです。内容を整理し、意見をください。」
     */
    val sharePromptPrefix: String =
        "以下は音声の文字起こしです。内容を整理し、意見をください。",
    /**
     * 文字起こし完了後に音声を端末内に残す日数。0=残さない
     */
    val audioRetentionDays: Int = 0,
    /** 保存済み音声の合計上限（MB） */
    val audioMaxTotalMb: Int = 500,
) {
    /**
     * True only for a positive day count, so 0 or any negative value means audio is not kept.
     */
    val keepAudio: Boolean get() = audioRetentionDays > 0
    /** 文字起こし方法の3択 */
    val transcribeChoice: TranscribeChoice
        get() = when {
            // Order matters: the on-device engine wins whatever the provider is, and only
            // otherwise does Gemini get picked, with any other provider falling to OpenAI.
            transcriptionEngine == TranscriptionEngine.AndroidSpeech -> TranscribeChoice.AppStandard
            provider == ApiProvider.Gemini -> TranscribeChoice.Gemini
            else -> TranscribeChoice.OpenAI
        }

    fun withSharePrompt(body: String): String {
        // Trimming makes a whitespace-only prefix count as empty.
        val p = sharePromptPrefix.trim()
        // A blank body comes back unchanged, so the prefix is never shared on its own.
        if (p.isEmpty() || body.isBlank()) return body
        // Example: prefix " Hi " and body "text" give "Hi\n\ntext".
        return "$p\n\n$body"
    }
}
