/*
 * Orders FiveMinuteLog entries by startMillis in ascending order, so earlier logs come first.
 */
package com.example.aitalknotes

import kotlin.comparisons.compareValues

class SelectedLogsComparator : Comparator<FiveMinuteLog> {
    override fun compare(a: FiveMinuteLog, b: FiveMinuteLog) = compareValues(a.startMillis, b.startMillis)
}
