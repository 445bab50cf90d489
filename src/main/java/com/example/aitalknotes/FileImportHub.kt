/*
 * Keeps the current file-import progress and final result as process-wide state flows that the
 * importer writes and observers read. A null progress means no import is running, and a published
 * result stays until clearResult consumes it.
 */
package com.example.aitalknotes

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 音声ファイル取り込みの「プロセス全体シングルトン」置き場。
 * 進行状況・最終結果をここに保持する。
 */
object FileImportHub {
    private val _progress = MutableStateFlow<FileImportProgress?>(null)
    val progress: StateFlow<FileImportProgress?> = _progress.asStateFlow()

    private val _result = MutableStateFlow<FileImportResult?>(null)
    val result: StateFlow<FileImportResult?> = _result.asStateFlow()

    internal fun updateProgress(p: FileImportProgress?) { _progress.value = p }
    internal fun publishResult(r: FileImportResult) { _result.value = r }

    /** 結果を消費済みにする。 */
    fun clearResult() { _result.value = null }

    /**
     * This is true whenever progress is non-null, so the importer has to call updateProgress(null)
     * at the end or this stays true.
     */
    val isRunning: Boolean get() = _progress.value != null
}
