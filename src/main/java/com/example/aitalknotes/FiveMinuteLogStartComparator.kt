/*
 * Orders five-minute logs ascending by startMillis, so the earliest interval comes first.
 */
package com.example.aitalknotes

import kotlin.comparisons.compareValues

class FiveMinuteLogStartComparator : Comparator<FiveMinuteLog> {
    override fun compare(o1: FiveMinuteLog, o2: FiveMinuteLog): Int {
        return compareValues(o1.startMillis, o2.startMillis)
    }
}
