/*
 * Orders files oldest-first by modification time; files whose time reads as 0 sort first.
 */
package com.example.aitalknotes

import java.io.File
import kotlin.comparisons.compareValues

class AudioFileLastModifiedComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int {
        return compareValues(o1.lastModified(), o2.lastModified())
    }
}
