/*
 * Process-wide shared state between the service, which writes through the internal update and
 * postNotice, and observers, which read the read-only flows. A notice stays until clearNotice
 * runs. Because StateFlow skips equal values, posting the same message twice without clearing
 * emits only once.
 */
package com.example.aitalknotes

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * [AudioPlaybackService] と [AudioPlaybackController]（Compose）との間の再生状態共有ハブ。
 * Service が状態を更新し、UI 側がそれに追従する。
 */
object AudioPlaybackHub {
    private val _state = MutableStateFlow(AudioPlaybackState())
    val state: StateFlow<AudioPlaybackState> = _state.asStateFlow()

    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    internal fun update(s: AudioPlaybackState) { _state.value = s }
    internal fun postNotice(msg: String) { _notice.value = msg }
    fun clearNotice() { _notice.value = null }
}
