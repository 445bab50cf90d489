/*
 * Holds the ordered sentences of one read-aloud pass.
 */
package com.example.aitalknotes

/** 1回の読み上げ全体（順番付きの文列）。 */
data class ReadAloudPlan(val sentences: List<ReadAloudSentence>) {
    val isEmpty: Boolean get() = sentences.isEmpty()
}
