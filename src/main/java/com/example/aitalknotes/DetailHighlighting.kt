package com.example.aitalknotes

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight

private val VocabStyle = SpanStyle(fontWeight = FontWeight.Bold, color = Color(0xFF1565C0))
private val QueryStyle = SpanStyle(background = Color(0xFFFFEB3B))
private val PlayingStyle = SpanStyle(background = Color(0xFFB3E5FC))

/**
 * 本文に、再生中の範囲・語彙・検索語の強調を付ける。語彙・検索語とも大文字小文字を区別せず重ならない
 * 一致を探し、語彙は語ごとの一致数の合計（空白の語と重複する語は除く）、検索語は前後の空白を除いた一致の位置を返す。
 */
internal fun buildDetailHighlight(text: String, terms: List<String>, query: String, playingRange: IntRange?): DetailHighlight {
    val b = AnnotatedString.Builder(text)
    if (playingRange != null) {
        b.addStyle(PlayingStyle, playingRange.first.coerceIn(0, text.length), (playingRange.last + 1).coerceIn(0, text.length))
    }
    var vocabHits = 0
    terms.map { it.trim() }.filter { it.isNotEmpty() }.distinctBy { it.lowercase() }.forEach { term ->
        occurrences(text, term).forEach { b.addStyle(VocabStyle, it, it + term.length); vocabHits++ }
    }
    val q = query.trim()
    val offsets = if (q.isEmpty()) emptyList() else occurrences(text, q)
    offsets.forEach { b.addStyle(QueryStyle, it, it + q.length) }
    return DetailHighlight(b.toAnnotatedString(), vocabHits, offsets)
}

private fun occurrences(text: String, word: String): List<Int> = buildList {
    var i = text.indexOf(word, ignoreCase = true)
    while (i >= 0) {
        add(i)
        i = text.indexOf(word, i + word.length, ignoreCase = true)
    }
}
