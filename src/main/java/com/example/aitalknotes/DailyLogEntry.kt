package com.example.aitalknotes

/**
 * 日ごとのログの1エントリ。
 *
 * @property timeRange  表示用の時間帯文字列
 * @property text       本文
 */
data class DailyLogEntry(
    val id: String,
    val dayKey: String,
    val startMillis: Long,
    val endMillis: Long,
    val timeRange: String,
    val text: String,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
)
