/*
 * Orders saved AI answers newest first: larger createdAtMillis values sort ahead of smaller ones.
 */
package com.example.aitalknotes

import kotlin.comparisons.compareValues

class SavedAiAnswerCreatedDescendingComparator : Comparator<SavedAiAnswer> {
    override fun compare(o1: SavedAiAnswer, o2: SavedAiAnswer): Int {
        return compareValues(o2.createdAtMillis, o1.createdAtMillis)
    }
}
