package com.example.aitalknotes

import android.content.Context

/** APIキー専用の非公開プリファレンス。 */
class SecurePrefs(context: Context) {
    private val prefs = context.getSharedPreferences("secure_keys", Context.MODE_PRIVATE)

    fun put(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun get(key: String): String? = prefs.getString(key, null)
}
