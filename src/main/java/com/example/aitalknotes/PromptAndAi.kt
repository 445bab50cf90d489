/*
 * Estimates request costs in yen from character counts and sends prompts to Gemini's
 * generateContent endpoint. The estimate functions choose a USD rate per million tokens by
 * provider, and for Gemini also by model through isHighCostGeminiModel, then scale by YEN_PER_USD.
 * The range function combines an input estimate with an assumed output size. GeminiProvider builds
 * the JSON request, reports usage through onUsage, joins the first candidate's text parts and
 * marks replies that were cut off at the token limit.
 */
package com.example.aitalknotes

import java.net.HttpURLConnection
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

private const val AI_TRUNCATION_NOTICE =
    "\n\n---\n※回答が長いため出力の上限に達し、ここで途切れています。対象の時間帯を分けて送信するか、回答形式を「結論だけ（短い）」にすると収まりやすくなります。"

/**
 * USD per million tokens. The Flash pair applies when isHighCostGeminiModel is true for the model,
 * and the Lite pair applies otherwise.
 */
private const val GEMINI_FLASH_INPUT_USD_PER_MTOK = 0.3
private const val GEMINI_FLASH_OUTPUT_USD_PER_MTOK = 2.5
private const val GEMINI_LITE_INPUT_USD_PER_MTOK = 0.1
private const val GEMINI_LITE_OUTPUT_USD_PER_MTOK = 0.4
private const val OPENAI_INPUT_USD_PER_MTOK = 0.75
private const val OPENAI_OUTPUT_USD_PER_MTOK = 4.5

/**
 * These single-argument overloads always price at OpenAI rates.
 */
fun estimateInputYen(charCount: Int): Double = estimateInputYen(ApiProvider.OpenAI, charCount)

fun estimateOutputYen(charCount: Int): Double = estimateOutputYen(ApiProvider.OpenAI, charCount)

private fun geminiInputUsdPerMTok(model: String): Double =
    if (isHighCostGeminiModel(model)) GEMINI_FLASH_INPUT_USD_PER_MTOK else GEMINI_LITE_INPUT_USD_PER_MTOK

private fun geminiOutputUsdPerMTok(model: String): Double =
    if (isHighCostGeminiModel(model)) GEMINI_FLASH_OUTPUT_USD_PER_MTOK else GEMINI_LITE_OUTPUT_USD_PER_MTOK

/**
 * model is read only for Gemini; OpenAI has a single rate.
 */
fun estimateInputYen(provider: ApiProvider, charCount: Int, model: String = ""): Double {
    val usdPerMTok = when (provider) {
        ApiProvider.OpenAI -> OPENAI_INPUT_USD_PER_MTOK
        ApiProvider.Gemini -> geminiInputUsdPerMTok(model)
    }
    // 1文字=1トークン、1ドル=160円として換算する
    return charCount / 1_000_000.0 * usdPerMTok * YEN_PER_USD
}

fun estimateOutputYen(provider: ApiProvider, charCount: Int, model: String = ""): Double {
    val usdPerMTok = when (provider) {
        ApiProvider.OpenAI -> OPENAI_OUTPUT_USD_PER_MTOK
        ApiProvider.Gemini -> geminiOutputUsdPerMTok(model)
    }
    return charCount / 1_000_000.0 * usdPerMTok * YEN_PER_USD
}

fun estimateWithOutputRangeYen(charCount: Int): String =
    estimateWithOutputRangeYen(ApiProvider.OpenAI, charCount)

fun estimateWithOutputRangeYen(provider: ApiProvider, charCount: Int, model: String = ""): String {
    val inputYen = estimateInputYen(provider, charCount, model)
    // 出力は入力文字数の6割として見積もる
    val outputYen = estimateOutputYen(provider, (charCount * 0.6).toInt(), model)
    // Example with OpenAI and 10,000 characters: input is 0.01 × 0.75 = 0.0075 USD, and output
    // assumes 6,000 characters at 4.5, giving 0.027 USD; each is then multiplied by YEN_PER_USD.
    // The low end adds a fixed 0.5 yen to the input cost. The high end adds the output estimate,
    // but never less than 1 yen, so the range always spans at least 0.5 yen.
    return "約%.1f〜%.1f円".format(inputYen + 0.5, inputYen + maxOf(1.0, outputYen))
}

class GeminiProvider : AiProvider {
    override val name: String = "Gemini"

    override suspend fun send(prompt: String, model: String, apiKey: String, onUsage: (TokenUsage) -> Unit): String {
        // The key travels in the query string, so it is URL-encoded first; the model name is
        // inserted as is.
        val key = URLEncoder.encode(apiKey, "UTF-8")
        val endpoint = apiUrl("https://generativelanguage.googleapis.com/v1beta/models/$model:generateContent?key=$key")
        // Single-turn request: one user message with one text part, plus the output-token cap.
        val requestBody = JSONObject()
            .put(
                "contents",
                JSONArray().put(
                    JSONObject()
                        .put("role", "user")
                        .put("parts", JSONArray().put(JSONObject().put("text", prompt)))
                )
            )
            .put("generationConfig", JSONObject().put("maxOutputTokens", GEMINI_MAX_OUTPUT_TOKENS))
            .toString()

        val connection = (endpoint.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 30000
            readTimeout = 90000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        connection.outputStream.use { it.write(requestBody.toByteArray(Charsets.UTF_8)) }

        val code = connection.responseCode
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        // An absent stream becomes an empty body.
        val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        if (code !in 200..299) {
            // Any non-2xx status, 429 included, ends in an exception carrying the full body; this
            // provider makes no retry.
            throw IllegalStateException("Gemini API error $code: $body")
        }

        // Usage is reported before the reply is parsed, and only when extractUsage returns
        // non-null.
        extractUsage(body)?.let(onUsage)
        // Only the first candidate is read. If it is missing, truncated stays false and parts is
        // empty.
        val candidate = JSONObject(body).optJSONArray("candidates")?.optJSONObject(0)
        // 出力上限に達して本文が打ち切られたか
        val truncated = candidate?.optString("finishReason") == "MAX_TOKENS"
        val parts = candidate?.optJSONObject("content")?.optJSONArray("parts") ?: JSONArray()
        val text = buildString {
            // Parts are joined with no separator, and parts without text add nothing.
            for (i in 0 until parts.length()) {
                append(parts.optJSONObject(i)?.optString("text").orEmpty())
            }
        }.trim()
        // The fallback message is used when no text remains after trimming. A truncated reply
        // still gets the notice appended, even to this fallback.
        val result = text.ifBlank { "AI回答を取得しましたが、本文を解析できませんでした。" }
        // 途中で途切れた場合は、末尾に注記を付ける
        return if (truncated) result + AI_TRUNCATION_NOTICE else result
    }

    companion object {
        /** 生成トークンの上限。達すると finishReason が MAX_TOKENS になる。 */
        private const val GEMINI_MAX_OUTPUT_TOKENS = 16384
    }
}
