/*
 * Effect cleanup that reports a null reading position when the effect leaves composition or
 * restarts.
 */
package com.example.aitalknotes

import androidx.compose.runtime.DisposableEffectResult

class ClearReadingPositionOnDispose(
    private val onReadingPositionChanged: (Float?) -> Unit,
) : DisposableEffectResult {
    override fun dispose() = onReadingPositionChanged(null)
}
