/*
 * Forwards a reported vertical position to shared state only when this row's answer has the same
 * id as the playing answer; with nothing playing, every report is dropped.
 */
package com.example.aitalknotes

import androidx.compose.runtime.MutableState

internal class ReadingYInRootUpdater(
    private val answer: SavedAiAnswer,
    private val playingAnswer: SavedAiAnswer?,
    private val readingYInRoot: MutableState<Float?>,
) : (Float?) -> Unit {
    override fun invoke(y: Float?) {
        if (answer.id == playingAnswer?.id) readingYInRoot.value = y
    }
}
