package com.example.aitalknotes

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 読み上げ中テキストの自動追従の状態。
 */
class ReadAloudFollowState {
    /** 自前でスクロール中か */
    var scrollingBySelf = false

    /** 自動追従が有効か */
    var autoFollow by mutableStateOf(true)
}
