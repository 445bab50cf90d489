package com.example.aitalknotes

import java.io.File

/** 1件の音声チャンクを書き起こすための最小契約。 */
interface ChunkTranscriber {
    /** 書き起こし全文を返す。失敗時は例外。 */
    fun transcribe(
        file: File,
        model: String,
        apiKey: String,
        language: String = "ja",
        prompt: String = "",
        onUsage: (TokenUsage) -> Unit = {},
    ): String
}
