/*
 * Checks an OpenAI key by sending an authenticated GET to the model list. The HTTP status becomes
 * a Result, and every failure carries a Japanese message.
 */
package com.example.aitalknotes

import java.net.HttpURLConnection

/** OpenAI APIキーが有効か（認証・疎通）を /v1/models で確認する。 */
object OpenAiKeyValidator {
    /** 成功なら [Result.success]、失敗なら日本語の原因を含む [Result.failure]（ネットワーク例外もcatch）。 */
    fun validate(apiKey: String): Result<Unit> {
        // A blank key fails before any network call is made.
        if (apiKey.isBlank()) return Result.failure(IllegalStateException("APIキーが入力されていません。"))
        // runCatching also turns connection and I/O exceptions into a failure Result, so validate
        // does not throw.
        return runCatching {
            val conn = (apiUrl("https://api.openai.com/v1/models").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"; connectTimeout = 15_000; readTimeout = 15_000
                setRequestProperty("Authorization", "Bearer $apiKey")
            }
            // finally disconnects both after a 2xx status and after any thrown status error.
            try {
                val code = conn.responseCode
                when {
                    code in 200..299 -> Unit // 認証OK
                    code == 401 -> throw IllegalStateException("APIキーが無効です（認証エラー 401）。キーを確認してください。")
                    code == 429 -> throw IllegalStateException("レート制限または残高不足の可能性があります（429）。")
                    else -> {
                        // Only statuses other than 2xx, 401 and 429 read the error body, which may
                        // be absent; the message keeps its first 200 characters.
                        val body = conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                        throw IllegalStateException("キー検証に失敗しました（$code）: ${body.take(200)}")
                    }
                }
            } finally { conn.disconnect() }
        }
    }
}
