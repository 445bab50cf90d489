/*
 * Orders daily log entries ascending by startMillis, so earlier starts come first.
 */
package com.example.aitalknotes

import kotlin.comparisons.compareValues

class DailyLogStartComparator : Comparator<DailyLogEntry> {
    override fun compare(o1: DailyLogEntry, o2: DailyLogEntry): Int {
        return compareValues(o1.startMillis, o2.startMillis)
    }
}
