package com.example.aitalknotes

/**
 * 読み上げ1文と、その文の表示用テキスト上の位置。
 * displayStart/displayEnd は半開区間 [displayStart, displayEnd) の文字インデックス。
 * 表示テキストと位置合わせできなかった文は (-1,-1) にする。
 */
data class ReadAloudSentence(
    val text: String,
    val displayStart: Int,
    val displayEnd: Int,
) {
    /**
     * False for (-1,-1) and for any empty or inverted range.
     */
    val hasDisplayRange: Boolean get() = displayStart in 0 until displayEnd
}
