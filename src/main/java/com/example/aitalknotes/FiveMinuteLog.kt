package com.example.aitalknotes

import java.util.UUID

/** 録音チャンク1件の、ログ音声上の開始位置と文字起こし結果。 */
data class AudioMark(val offsetMillis: Int, val text: String)

/** 5分ごとの文字起こしログ1件。 */
data class FiveMinuteLog(
    val id: String = UUID.randomUUID().toString(),
    val startMillis: Long,
    val endMillis: Long,
    val text: String,
    val important: Boolean = false,
    val trashed: Boolean = false,
    val aiSent: Boolean = false,
    val audioFilePath: String? = null,
    val audioMarks: List<AudioMark> = emptyList(),
    val importedFrom: String? = null,
    val source: String = "",
    val importedOriginalMillis: Long? = null,
    val createdAtMillis: Long = System.currentTimeMillis(),
    val updatedAtMillis: Long = System.currentTimeMillis(),
) {
    val dayKey: String get() = formatDay(startMillis)
    val displayRange: String get() = "${formatTime(startMillis)}〜${formatTime(endMillis)}"
}
