package com.example.aitalknotes

/** 取り込み中の進行状況。 */
data class FileImportProgress(
    val fileName: String,
    val processedSec: Int,    // 処理済みの秒数
    val totalSec: Int,        // 音声総長
    val doneChunks: Int,      // 処理済みチャンク数
    val totalChunks: Int,     // 総チャンク数
    val liveText: String,     // 途中経過の文字起こし
)
