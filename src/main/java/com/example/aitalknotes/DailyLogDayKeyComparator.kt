/*
 * Orders daily log entries ascending by the natural ordering of their dayKey.
 */
package com.example.aitalknotes

import kotlin.comparisons.compareValues

class DailyLogDayKeyComparator : Comparator<DailyLogEntry> {
    override fun compare(o1: DailyLogEntry, o2: DailyLogEntry): Int {
        return compareValues(o1.dayKey, o2.dayKey)
    }
}
