/*
 * Resolves a playback position to a highlight range in the body text, one range per recorded
 * chunk. The factory drops marks with blank text and aligns the remaining mark texts to the body
 * text.
 */
package com.example.aitalknotes

/**
 * 再生中の音声位置に対応する、本文のハイライト範囲を解く。
 *
 * 各録音チャンクの開始時点と本文上の範囲を持ち、チャンク単位の粒度でハイライトする。
 */
class AudioTextMap(private val entries: List<Entry>) {

    class Entry(
        val offsetMillis: Int,
        val start: Int,
        val end: Int,
    ) { val hasRange: Boolean get() = start >= 0 && end > start }

    /** 現在の再生位置のチャンクのハイライト範囲（本文上）。未対応なら null。 */
    fun rangeAt(positionMillis: Int): Entry? {
        // Picks the last entry in list order whose offset is at or below the position. With
        // offsets 0, 5000 and 12000, a position of 7000 gives the 5000 entry, and a position
        // before the first offset gives null. A matched entry without a range also gives null
        // rather than an earlier entry.
        return entries.lastOrNull { it.offsetMillis <= positionMillis }?.takeIf { it.hasRange }
    }

    val isEmpty: Boolean get() = entries.isEmpty()

    companion object {
        fun of(log: FiveMinuteLog): AudioTextMap {
            val marks = log.audioMarks.filter { it.text.isNotBlank() }
            if (marks.isEmpty()) return AudioTextMap(emptyList())
            val bodyText = log.text
            val pieces = marks.map { it.text }
            val alignedRanges = alignPiecesToText(bodyText, pieces)
            // The aligned ranges follow the order of the pieces, so index i pairs mark i with its
            // range.
            return AudioTextMap(marks.mapIndexed { index, mark ->
                Entry(mark.offsetMillis, alignedRanges[index].first, alignedRanges[index].second)
            })
        }
    }
}
