package com.example.aitalknotes

class DailyLogStartComparator : Comparator<DailyLogEntry> {
    /**
     * Ascending by startMillis; equal starts compare as 0.
     */
    override fun compare(a: DailyLogEntry, b: DailyLogEntry) =
        compareValues(a.startMillis, b.startMillis)
}
