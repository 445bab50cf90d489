/*
 * Reverses natural string order by swapping the arguments, so "b" precedes "a".
 */
package com.example.aitalknotes

import kotlin.comparisons.compareValues

class DescendingStringComparator : Comparator<String> {
    override fun compare(o1: String, o2: String): Int {
        return compareValues(o2, o1)
    }
}
