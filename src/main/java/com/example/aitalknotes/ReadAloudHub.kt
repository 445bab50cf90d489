/*
 * Shared holder of read-aloud playback state and a short notice, both exposed read-only as
 * StateFlows. Module code writes through update and postNotice, and screens collect both flows,
 * then call clearNotice.
 */
package com.example.aitalknotes

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 読み上げの共有状態ハブ（再生側→画面の一方通行）。
 *  再生側が再生状態を [update] で押し、画面側がそれを受け取ってボタン表示を組み立てる。
 *
 *  失敗理由などを伝える [notice] チャンネルを併設する。
 */
object ReadAloudHub {
    private val _state = MutableStateFlow(ReadAloudState())
    val state: StateFlow<ReadAloudState> = _state.asStateFlow()

    /** 一時的な通知（再生失敗など）。収集側が表示・消費し、消したい所でクリアする */
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    /** 最新の再生状態を押す */
    internal fun update(s: ReadAloudState) {
        _state.value = s
    }

    /** 再生失敗など短い通知を押す */
    internal fun postNotice(msg: String) {
        // StateFlow skips a value equal to the current one, so posting the same message again
        // before clearNotice emits nothing new.
        _notice.value = msg
    }

    /** 通知を消す */
    fun clearNotice() {
        _notice.value = null
    }
}
