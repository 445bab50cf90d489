/*
 * Orders monthly usage histories descending by month, by swapping the arguments to compareValues.
 */
package com.example.aitalknotes

import kotlin.comparisons.compareValues

class MonthlyUsageHistoryMonthDescendingComparator : Comparator<MonthlyUsageHistory> {
    override fun compare(o1: MonthlyUsageHistory, o2: MonthlyUsageHistory): Int {
        return compareValues(o2.month, o1.month)
    }
}
