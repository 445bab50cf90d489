package com.example.aitalknotes

/** 1ドル=160円。PromptAndAi.kt の見積もりも同じ換算。 */
internal const val YEN_PER_USD = 160.0

/** Gemini の音声入力は1秒32トークン。 */
private const val GEMINI_AUDIO_TOKENS_PER_MINUTE = 32 * 60

/** flash-lite 以外の flash と pro は高価格帯。 */
fun isHighCostGeminiModel(model: String): Boolean {
    val m = model.lowercase()
    return ("flash" in m && "lite" !in m) || "pro" in m
}

/** 音声1分あたりの文字起こし概算（円）。 */
fun transcribeYenPerMinute(provider: ApiProvider, model: String): Double = when (provider) {
    ApiProvider.OpenAI -> {
        // gpt-4o-mini-transcribe は $0.003/分、gpt-4o-transcribe と whisper-1 は $0.006/分
        val usdPerMinute = if ("mini" in model.lowercase()) 0.003 else 0.006
        usdPerMinute * YEN_PER_USD
    }
    ApiProvider.Gemini -> {
        // 音声入力の単価: flash-lite $0.30 / 100万トークン、flash $1.00 / 100万トークン
        val usdPerMTok = if (isHighCostGeminiModel(model)) 1.0 else 0.3
        GEMINI_AUDIO_TOKENS_PER_MINUTE / 1_000_000.0 * usdPerMTok * YEN_PER_USD
    }
}
