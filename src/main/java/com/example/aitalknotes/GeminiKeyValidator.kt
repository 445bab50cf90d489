package com.example.aitalknotes

import java.net.HttpURLConnection
import java.net.URLEncoder

/** Gemini APIキーが有効か（認証・疎通）を /v1beta/models で確認する。 */
object GeminiKeyValidator {
    /** 成功なら [Result.success]、失敗なら日本語の原因を含む [Result.failure]（ネットワーク例外もcatch）。 */
    fun validate(apiKey: String): Result<Unit> {
        if (apiKey.isBlank()) return Result.failure(IllegalStateException("APIキーが入力されていません。"))
        return runCatching {
            val key = URLEncoder.encode(apiKey, "UTF-8")
            val conn = (apiUrl("https://generativelanguage.googleapis.com/v1beta/models?key=$key")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"; connectTimeout = 15_000; readTimeout = 15_000
            }
            try {
                val code = conn.responseCode
                if (code in 200..299) return@runCatching // 認証OK
                val body = conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                when {
                    // 無効なキーにはGeminiは 400（API_KEY_INVALID）を返す
                    code == 401 || code == 403 || (code == 400 && "API_KEY_INVALID" in body) ->
                        throw IllegalStateException("APIキーが無効です（認証エラー $code）。キーを確認してください。")
                    code == 429 -> throw IllegalStateException("レート制限または残高不足の可能性があります（429）。")
                    else -> throw IllegalStateException("キー検証に失敗しました（$code）: ${body.take(200)}")
                }
            } finally { conn.disconnect() }
        }
    }
}
