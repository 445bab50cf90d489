/*
 * Sends a prompt to the OpenAI Responses endpoint and returns the answer as plain text. An
 * HttpURLConnection posts JSON holding the model, the input, an output-token cap and a text
 * format. A status outside 2xx throws with the error body. Token usage, when present, goes to
 * onUsage before the text is extracted. A reply cut off at the cap gets a Japanese note appended.
 */
package com.example.aitalknotes

import java.io.BufferedReader
import java.io.OutputStream
import java.net.HttpURLConnection

import org.json.JSONArray
import org.json.JSONObject

class OpenAiProvider : AiProvider {
    override val name: String = "OpenAI"

    override suspend fun send(prompt: String, model: String, apiKey: String, onUsage: (TokenUsage) -> Unit): String {
        val endpoint = apiUrl("https://api.openai.com/v1/responses")
        val requestBody = JSONObject()
            .put("model", model)
            .put("input", prompt)
            .put("max_output_tokens", OPENAI_MAX_OUTPUT_TOKENS)
            .put(
                "text",
                JSONObject().put(
                    "format",
                    JSONObject().put("type", "text")
                )
            )
            .toString()

        val connection = (endpoint.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 30000
            readTimeout = 90000
            doOutput = true
            setRequestProperty("Authorization", "Bearer $apiKey")
            setRequestProperty("Content-Type", "application/json")
        }

        // Writing the body sends the request; responseCode below then reads the reply status.
        connection.outputStream.use { os: OutputStream ->
            os.write(requestBody.toByteArray(Charsets.UTF_8))
        }

        // 2xx replies are read from inputStream and others from errorStream, which can be null and
        // then gives an empty string.
        val body = if (connection.responseCode in 200..299) {
            connection.inputStream.bufferedReader().use(BufferedReader::readText)
        } else {
            connection.errorStream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
        }

        if (connection.responseCode !in 200..299) {
            throw IllegalStateException("OpenAI API error ${connection.responseCode}: $body")
        }

        val json = JSONObject(body)
        // onUsage runs only when a usage object exists; missing counts default to 0.
        json.optJSONObject("usage")?.let { u ->
            onUsage(TokenUsage(u.optInt("input_tokens", 0), u.optInt("output_tokens", 0)))
        }
        // 出力上限に達して本文が打ち切られたか（status=incomplete かつ理由が max_output_tokens）
        val truncated = json.optString("status") == "incomplete" &&
            json.optJSONObject("incomplete_details")?.optString("reason") == "max_output_tokens"
        // Prefers top-level output_text. If that is blank, every non-blank text part in each
        // output item's content is joined with newlines and trimmed, so parts "A" and "B" become
        // "A\nB".
        val text = json.optString("output_text").takeIf { it.isNotBlank() }
            ?: run {
                val output = json.optJSONArray("output") ?: JSONArray()
                buildString {
                    for (i in 0 until output.length()) {
                        val item = output.optJSONObject(i) ?: continue
                        val content = item.optJSONArray("content") ?: continue
                        for (j in 0 until content.length()) {
                            val part = content.optJSONObject(j) ?: continue
                            val t = part.optString("text")
                            if (t.isNotBlank()) {
                                append(t).append('\n')
                            }
                        }
                    }
                }.trim()
            }
        // A blank extraction returns a Japanese placeholder instead of throwing.
        val result = text.ifBlank { "AI回答を取得しましたが、本文を解析できませんでした。" }
        if (!truncated) return result
        // 途中で途切れた場合は、末尾に注記を付ける
        return result +
            "\n\n---\n※回答が長いため出力の上限に達し、ここで途切れています。" +
            "対象の時間帯を分けて送信するか、回答形式を「結論だけ（短い）」にすると収まりやすくなります。"
    }

    companion object {
        /**
         * Sent as max_output_tokens; reaching it gives status incomplete, which marks the reply as
         * truncated.
         */
        private const val OPENAI_MAX_OUTPUT_TOKENS = 16384
    }
}
