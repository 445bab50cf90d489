/*
 * Effect cleanup that releases the media player; runCatching swallows any exception from release,
 * so disposal still finishes.
 */
package com.example.aitalknotes

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class ReleasePlayerOnDispose(
    private val scope: DisposableEffectScope,
    private val player: MediaPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { player.release() }
    }
}
