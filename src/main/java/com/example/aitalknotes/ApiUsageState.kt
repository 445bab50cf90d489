/*
 * Tracks one day's send count, prompt characters and estimated input cost in yen, all starting at
 * zero.
 */
package com.example.aitalknotes

data class ApiUsageState(
    val dayKey: String,
    val sendCount: Int = 0,
    val promptCharCount: Int = 0,
    val estimatedInputYen: Double = 0.0
)
