package com.example.aitalknotes

import java.net.URL

/**
 * JVMのシステムプロパティ aitalknotes.apiBase（例: http://127.0.0.1:8089）が空でなければ、
 * [url] のスキーム・ホスト・ポートをそれに置き換える（パスとクエリはそのまま）。未設定なら [url] のまま。
 */
fun apiUrl(url: String): URL {
    val target = URL(url)
    val base = System.getProperty("aitalknotes.apiBase")?.trim()?.trimEnd('/')
    if (base.isNullOrBlank()) return target
    // URL.file はパスとクエリ（例: /v1beta/models?key=...）
    return URL(base + target.file)
}
