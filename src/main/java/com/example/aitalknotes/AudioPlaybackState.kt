/*
 * Snapshot of playback. The defaults mean nothing is active, at 1x speed.
 */
package com.example.aitalknotes

data class AudioPlaybackState(
    val activeId: String? = null,
    val paused: Boolean = false,
    val positionMillis: Int = 0,
    val durationMillis: Int = 0,
    val speed: Float = 1f,
)
