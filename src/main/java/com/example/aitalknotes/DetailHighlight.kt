package com.example.aitalknotes

import androidx.compose.ui.text.AnnotatedString

/**
 * 詳細表示用のハイライト済みテキストと、その集計結果。
 */
internal data class DetailHighlight(
    val text: AnnotatedString,
    val vocabHits: Int,            // 語彙に一致した件数
    val queryOffsets: List<Int>,   // 検索語に一致した箇所の文字オフセット
)
