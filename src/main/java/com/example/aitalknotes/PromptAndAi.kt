package com.example.aitalknotes

private const val AI_TRUNCATION_NOTICE =
    "\n\n---\n※回答が長いため出力の上限に達し、ここで途切れています。対象の時間帯を分けて送信するか、回答形式を「結論だけ（短い）」にすると収まりやすくなります。"

private const val GEMINI_FLASH_INPUT_USD_PER_MTOK = 0.3
private const val GEMINI_FLASH_OUTPUT_USD_PER_MTOK = 2.5
private const val GEMINI_LITE_INPUT_USD_PER_MTOK = 0.1
private const val GEMINI_LITE_OUTPUT_USD_PER_MTOK = 0.4
private const val OPENAI_INPUT_USD_PER_MTOK = 0.75
private const val OPENAI_OUTPUT_USD_PER_MTOK = 4.5

/**
 * This shorthand always prices at OpenAI rates.
 */
fun estimateInputYen(charCount: Int): Double = estimateInputYen(ApiProvider.OpenAI, charCount)

fun estimateOutputYen(charCount: Int): Double = estimateOutputYen(ApiProvider.OpenAI, charCount)

private fun geminiInputUsdPerMTok(model: String): Double =
    if (isHighCostGeminiModel(model)) GEMINI_FLASH_INPUT_USD_PER_MTOK else GEMINI_LITE_INPUT_USD_PER_MTOK

private fun geminiOutputUsdPerMTok(model: String): Double =
    if (isHighCostGeminiModel(model)) GEMINI_FLASH_OUTPUT_USD_PER_MTOK else GEMINI_LITE_OUTPUT_USD_PER_MTOK

/**
 * The model only matters for Gemini.
 */
fun estimateInputYen(provider: ApiProvider, charCount: Int, model: String = ""): Double {
    val usdPerMTok = when (provider) {
        ApiProvider.OpenAI -> OPENAI_INPUT_USD_PER_MTOK
        ApiProvider.Gemini -> geminiInputUsdPerMTok(model)
    }
    // 1文字=1トークン、1ドル=160円として換算する
    return charCount / 1_000_000.0 * usdPerMTok * 160.0
}

fun estimateOutputYen(provider: ApiProvider, charCount: Int, model: String = ""): Double {
    val usdPerMTok = when (provider) {
        ApiProvider.OpenAI -> OPENAI_OUTPUT_USD_PER_MTOK
        ApiProvider.Gemini -> geminiOutputUsdPerMTok(model)
    }
    return charCount / 1_000_000.0 * usdPerMTok * 160.0
}

fun estimateWithOutputRangeYen(charCount: Int): String =
    estimateWithOutputRangeYen(ApiProvider.OpenAI, charCount)

fun estimateWithOutputRangeYen(provider: ApiProvider, charCount: Int, model: String = ""): String {
    val inputYen = estimateInputYen(provider, charCount, model)
    // 出力は入力文字数の6割として見積もる
    val outputYen = estimateOutputYen(provider, (charCount * 0.6).toInt(), model)
    // The lower bound adds 0.5 yen to the input cost. The upper bound adds the output estimate,
    // but never less than 1 yen. For example, OpenAI with 10,000 chars gives input 1.2 yen and
    // output for 6,000 chars 4.32 yen, so the result is "約1.7〜5.5円".
    return "約%.1f〜%.1f円".format(inputYen + 0.5, inputYen + maxOf(1.0, outputYen))
}
