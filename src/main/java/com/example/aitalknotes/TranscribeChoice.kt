/*
 * Three transcription choices with Japanese labels; only the AppStandard label says free.
 */
package com.example.aitalknotes

enum class TranscribeChoice(val label: String) {
    AppStandard("アプリ標準（無料）"),
    OpenAI("OpenAI（高精度）"),
    Gemini("Gemini（高精度）")
}
