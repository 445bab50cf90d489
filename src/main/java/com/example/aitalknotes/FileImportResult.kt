package com.example.aitalknotes

/** 取り込み完了（または中止）の結果。 */
data class FileImportResult(
    val logIds: List<String>,     // 作成したログのID
    val cancelled: Boolean,
    val message: String,
)
