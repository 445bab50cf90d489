package com.example.aitalknotes

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object GeminiTranscriber : ChunkTranscriber {
    private const val RETRY_DELAY_MS = 2_000L
    private const val MAX_PROMPT_CHARS = 500
    private const val INSTRUCTION =
        "この音声を日本語で正確に文字起こししてください。文字起こし結果のテキストのみを出力し、聞き取れない場合は何も出力しないでください。"

    override fun transcribe(
        file: File,
        model: String,
        apiKey: String,
        language: String,
        prompt: String,
        onUsage: (TokenUsage) -> Unit
    ): String {
        var lastError: Exception? = null
        // Two attempts in total, with a 2-second pause only between them. Only RetryableException
        // is retried; any other error propagates at once.
        repeat(2) { attempt ->
            try {
                return transcribeOnce(file, model, apiKey, prompt, onUsage)
            } catch (e: RetryableException) {
                lastError = e
                if (attempt < 1) Thread.sleep(RETRY_DELAY_MS)
            }
        }
        throw lastError ?: IOException("音声APIへの送信に失敗しました。")
    }

    private fun transcribeOnce(
        file: File,
        model: String,
        apiKey: String,
        prompt: String,
        onUsage: (TokenUsage) -> Unit
    ): String {
        // 音声はWAVのままbase64でリクエスト本文に埋め込む
        val parts = JSONArray()
            .put(
                JSONObject().put(
                    "inline_data",
                    JSONObject()
                        .put("mime_type", "audio/wav")
                        .put("data", Base64.getEncoder().encodeToString(file.readBytes()))
                )
            )
            .put(JSONObject().put("text", INSTRUCTION))
        // 用語・直前の文脈は空でなければ先頭500文字までを参考として添える
        if (prompt.isNotBlank()) {
            parts.put(
                JSONObject().put(
                    "text",
                    "参考（用語・直前の文脈。出力には含めないでください）:\n" + prompt.take(MAX_PROMPT_CHARS)
                )
            )
        }
        val requestBody = JSONObject()
            .put("contents", JSONArray().put(JSONObject().put("role", "user").put("parts", parts)))
            .toString()

        val key = URLEncoder.encode(apiKey, "UTF-8")
        val connection = (apiUrl("https://generativelanguage.googleapis.com/v1beta/models/$model:generateContent?key=$key")
            .openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 30_000
            readTimeout = 120_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            connection.outputStream.use { it.write(requestBody.toByteArray(Charsets.UTF_8)) }

            val responseCode = connection.responseCode
            val stream = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            // errorStream can be null, which leaves the body empty.
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (responseCode !in 200..299) {
                val message = "音声API error $responseCode: ${body.take(200)}"
                when {
                    // A 429 caused by exhausted quota is not retried; other 429s and 5xx responses
                    // are.
                    responseCode == 429 &&
                        body.contains("RESOURCE_EXHAUSTED", ignoreCase = true) &&
                        body.contains("quota", ignoreCase = true) -> throw QuotaExceededException(
                        "Geminiの利用枠（無料枠・残高）を使い切りました。Google AI Studioで利用枠と支払い設定をご確認ください。"
                    )
                    responseCode == 429 -> throw RetryableException(message)
                    responseCode >= 500 -> throw RetryableException(message)
                    else -> throw IOException(message)
                }
            }
            extractUsage(body)?.let(onUsage)
            // 最初の候補のテキストpartをすべてつなげる。無ければ空文字列
            val resultParts = JSONObject(body).optJSONArray("candidates")?.optJSONObject(0)
                ?.optJSONObject("content")?.optJSONArray("parts") ?: JSONArray()
            val rawText = buildString {
                for (i in 0 until resultParts.length()) {
                    append(resultParts.optJSONObject(i)?.optString("text").orEmpty())
                }
            }
            // 結果にそのまま現れたpromptの文言を取り除く
            return stripPromptEcho(rawText.trim(), prompt)
        } catch (error: IOException) {
            // RetryableException is an IOException, so it lands in this catch and must pass
            // through unchanged.
            if (error is RetryableException) {
                throw error
            }
            // 応答コードが取れないときは接続自体の失敗とみなして再試行対象にする
            val responseCode = runCatching { connection.responseCode }.getOrDefault(-1)
            if (responseCode <= 0) {
                throw RetryableException("音声APIへ接続できませんでした: ${error.message}", error)
            }
            throw error
        } finally {
            connection.disconnect()
        }
    }

    private class RetryableException(message: String, cause: Throwable? = null) : IOException(message, cause)
}
