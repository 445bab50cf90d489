package com.example.aitalknotes

/** 録音サービスの状態。 */
enum class RecordingStatus(val label: String) {
    Idle("停止中"),
    Starting("開始中"),
    Recording("録音中"),
    Stopping("停止処理中"),
}
