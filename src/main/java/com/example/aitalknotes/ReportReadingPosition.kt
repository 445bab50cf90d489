package com.example.aitalknotes

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult

/** Reports the root-relative top of the sentence being read aloud, or null when it can't be located. */
internal suspend fun ReadAloudSentence?.reportReadingPosition(
    onReadingPositionChanged: (Float?) -> Unit,
    bodyLayout: MutableState<TextLayoutResult?>,
    bodyTopInRoot: MutableState<Float?>,
) {
    val layout = bodyLayout.value
    val bodyTop = bodyTopInRoot.value
    if (this == null || layout == null || bodyTop == null) {
        onReadingPositionChanged(null)
        return
    }

    // Clamp into the laid-out text: displayStart 50 on a 40-char body becomes 39, and empty text
    // gives 0.
    val safeStart = displayStart.coerceIn(0, (layout.layoutInput.text.length - 1).coerceAtLeast(0))
    // A failed lookup reports null instead of throwing.
    val localTop = runCatching { layout.getBoundingBox(safeStart).top }.getOrNull()
    onReadingPositionChanged(localTop?.plus(bodyTop))
}
