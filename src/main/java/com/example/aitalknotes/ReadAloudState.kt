package com.example.aitalknotes

/** 読み上げの現在状態。 */
data class ReadAloudState(
    val activeId: String? = null,
    val paused: Boolean = false,
    val sentenceIndex: Int = -1,
    val sentenceCount: Int = 0,
)
