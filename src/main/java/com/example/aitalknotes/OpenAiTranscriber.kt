/*
 * Uploads one audio file to the OpenAI transcription endpoint as a hand-built multipart form and
 * returns the recognized text. transcribe makes up to two calls to transcribeOnce. It retries only
 * on the private RetryableException, which transcribeOnce raises for a plain 429, for any 5xx and
 * for connection failures. writeFormField writes each text part, and the file part and closing
 * boundary are written inline after them.
 */
package com.example.aitalknotes

import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.util.UUID
import org.json.JSONObject

object OpenAiTranscriber : ChunkTranscriber {
    /**
     * Pause between the first and second attempt; no pause follows the last one.
     */
    private const val RETRY_DELAY_MS = 2_000L
    private const val MAX_PROMPT_CHARS = 500

    override fun transcribe(
        file: File,
        model: String,
        apiKey: String,
        language: String,
        prompt: String,
        onUsage: (TokenUsage) -> Unit
    ): String {
        var lastError: Exception? = null
        // attempt is 0 and then 1. A retryable failure on 0 sleeps and tries again; one on 1 ends
        // the loop and is rethrown below. Any other exception leaves transcribe at once.
        repeat(2) { attempt ->
            try {
                return transcribeOnce(file, model, apiKey, language, prompt)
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
        language: String,
        prompt: String
    ): String {
        // A new random boundary is made for each request; the same value goes into the
        // Content-Type header and into every part delimiter.
        val boundary = "----AITalkNotes${UUID.randomUUID()}"
        val connection = (apiUrl("https://api.openai.com/v1/audio/transcriptions")
            .openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 30_000
            readTimeout = 120_000
            doOutput = true
            setRequestProperty("Authorization", "Bearer $apiKey")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        try {
            DataOutputStream(connection.outputStream).use { out ->
                out.writeFormField(boundary, "model", model)
                out.writeFormField(boundary, "language", language)
                out.writeFormField(boundary, "response_format", "json")
                // Only the first MAX_PROMPT_CHARS characters of the prompt are sent. A blank
                // prompt or language adds no field at all, because writeFormField skips blank
                // values.
                out.writeFormField(boundary, "prompt", prompt.take(MAX_PROMPT_CHARS))
                out.writeBytes("--$boundary\r\n")
                out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n")
                // The part is labeled audio/wav whatever the file holds, and the raw file bytes
                // follow the blank line.
                out.writeBytes("Content-Type: audio/wav\r\n\r\n")
                file.inputStream().use { input -> input.copyTo(out) }
                // The trailing "--" marks the final boundary and ends the body.
                out.writeBytes("\r\n--$boundary--\r\n")
                out.flush()
            }

            val responseCode = connection.responseCode
            val stream = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            // A missing stream gives an empty body instead of null, so the checks below still run.
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (responseCode !in 200..299) {
                // Only the first 200 characters of the response body go into the message.
                val message = "音声API error $responseCode: ${body.take(200)}"
                when {
                    // A 429 that mentions the quota is final: QuotaExceededException is not a
                    // RetryableException, so transcribe does not try again. Other 429s and any 5xx
                    // are retried.
                    responseCode == 429 && (
                        "insufficient_quota" in body ||
                        "exceeded your current quota" in body
                    ) -> throw QuotaExceededException(
                        "OpenAIアカウントの利用枠（残高）がありません。設定画面の「OpenAIの残高・支払い設定を開く」から支払い方法を追加してください。（Web検索: 「OpenAI API 支払い設定 クレジット 追加」）"
                    )
                    responseCode == 429 -> throw RetryableException(message)
                    responseCode >= 500 -> throw RetryableException(message)
                    else -> throw IOException(message)
                }
            }
            // optString returns an empty string when the JSON has no text field.
            val rawText = JSONObject(body).optString("text")
            // 結果にそのまま現れたpromptの文言を取り除く
            return stripPromptEcho(rawText.trim(), prompt)
        } catch (error: IOException) {
            // RetryableException is itself an IOException, so it is passed through unchanged
            // before the connection check.
            if (error is RetryableException) {
                throw error
            }
            // 応答コードが取れないときは接続自体の失敗とみなして再試行対象にする
            val responseCode = runCatching { connection.responseCode }.getOrDefault(-1)
            // When no status can be read, -1 is used and the failure becomes retryable. An
            // IOException for a 4xx keeps its code and is rethrown as is.
            if (responseCode <= 0) {
                throw RetryableException("音声APIへ接続できませんでした: ${error.message}", error)
            }
            throw error
        } finally {
            // Runs on every path, including the successful return of the text.
            connection.disconnect()
        }
    }

    /**
     * When value is blank, the whole part is skipped, delimiter included. The value is written as
     * UTF-8 bytes.
     */
    private fun DataOutputStream.writeFormField(boundary: String, name: String, value: String) {
        if (value.isBlank()) return
        writeBytes("--$boundary\r\n")
        writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
        write(value.toByteArray(Charsets.UTF_8))
        writeBytes("\r\n")
    }

    private class RetryableException(message: String, cause: Throwable? = null) : IOException(message, cause)
}
