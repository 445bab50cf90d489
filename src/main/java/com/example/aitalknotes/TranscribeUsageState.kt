/*
 * Usage tally for one dayKey: seconds used and estimated yen, both starting at zero.
 */
package com.example.aitalknotes

data class TranscribeUsageState(
    val dayKey: String,
    val usedSeconds: Int = 0,
    val estimatedYen: Double = 0.0
)
