/*
 * Three send options, each with a Japanese label; Copy and Share say free, OpenAi says API.
 */
package com.example.aitalknotes

enum class SendMethod(val label: String) {
    Copy("無料：コピー"),
    Share("無料：共有メニュー"),
    OpenAi("API：AIへ送信して回答表示")
}
