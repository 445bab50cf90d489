/*
 * Orders daily log entries by a given primary comparator, breaking its ties by ascending
 * startMillis.
 */
package com.example.aitalknotes

import kotlin.comparisons.compareValues

class DailyLogStartThenComparator(
    private val primary: Comparator<DailyLogEntry>
) : Comparator<DailyLogEntry> {
    override fun compare(o1: DailyLogEntry, o2: DailyLogEntry): Int {
        val first = primary.compare(o1, o2)
        // Any nonzero primary result decides the order outright.
        if (first != 0) return first
        return compareValues(o1.startMillis, o2.startMillis)
    }
}
