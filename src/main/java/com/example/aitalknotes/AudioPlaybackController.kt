/*
 * Connects Compose playback controls to AudioPlaybackService and mirrors the service's state into
 * Compose state holders. Commands go to the service's static calls with the application context.
 * applyState takes each AudioPlaybackState snapshot and overwrites the public fields, which lets
 * the screen recompose. play reads currentId and pausedId to choose between resuming and starting
 * over, so its result depends on the last applied snapshot.
 */
package com.example.aitalknotes

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import java.io.File

/**
 * 録音再生操作の Compose 橋渡し。実再生は [AudioPlaybackService] が担い、
 * 本クラスはその状態を [AudioPlaybackHub] の共有 StateFlow 経由で反映するだけ。
 */
internal class AudioPlaybackController(context: Context) {
    private val appContext = context.applicationContext
    val playingId: MutableState<String?> = mutableStateOf<String?>(null)
    val pausedId: MutableState<String?> = mutableStateOf<String?>(null)
    val positionMillis: MutableIntState = mutableIntStateOf(0)
    val durationMillis: MutableIntState = mutableIntStateOf(0)
    val speed: MutableFloatState = mutableFloatStateOf(1f)
    val notice: MutableState<String?> = mutableStateOf<String?>(null)
    /**
     * Holds the active id whether or not playback is paused, while playingId and pausedId each
     * hold it only in one of those two cases.
     */
    private var currentId: String? = null

    /** Service の状態を一箇所に反映する。 */
    fun applyState(s: AudioPlaybackState) {
        currentId = s.activeId
        // At most one of playingId and pausedId is non-null. For example, activeId "a" with paused
        // true gives playingId null and pausedId "a".
        playingId.value = if (s.activeId != null && !s.paused) s.activeId else null
        pausedId.value = if (s.activeId != null && s.paused) s.activeId else null
        positionMillis.intValue = s.positionMillis
        durationMillis.intValue = s.durationMillis
        speed.floatValue = s.speed
    }

    fun isActive(logId: String): Boolean = currentId == logId

    fun play(log: FiveMinuteLog) {
        val path = log.audioFilePath
        // A missing or blank path, or a file that does not exist, only sets notice and never
        // reaches the service.
        if (path.isNullOrBlank() || !File(path).exists()) {
            notice.value = "この記録には保存された音声がありません。"
            return
        }
        // The same log, already active and paused, resumes from its current position. Otherwise
        // playback starts again with the chunk offsets, the current speed and the display range.
        if (currentId == log.id && pausedId.value == log.id) {
            resume()
            return
        }
        AudioPlaybackService.play(
            appContext,
            log.id,
            path,
            log.audioMarks.map { it.offsetMillis },
            speed.floatValue,
            log.displayRange,
        )
    }

    fun pause() = AudioPlaybackService.pause(appContext)
    fun resume() = AudioPlaybackService.resume(appContext)
    fun skipChunk(delta: Int) {
        // Only the sign matters: zero or negative goes to the previous chunk.
        if (delta > 0) AudioPlaybackService.next(appContext) else AudioPlaybackService.previous(appContext)
    }
    fun changeSpeed(newSpeed: Float) {
        // Set locally first so the UI shows the new speed at once. The next applyState replaces it
        // with the service's value.
        speed.floatValue = newSpeed
        AudioPlaybackService.setSpeed(appContext, newSpeed)
    }
    fun release() = AudioPlaybackService.stop(appContext)
}
