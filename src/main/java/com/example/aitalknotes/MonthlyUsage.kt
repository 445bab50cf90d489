/*
 * Per-month tally of requests, audio seconds, tokens and estimated yen, with counters defaulting
 * to zero.
 */
package com.example.aitalknotes

data class MonthlyUsage(
    val month: String,
    val requestCount: Int = 0,
    val audioSeconds: Int = 0,
    val inputTokens: Long = 0L,
    val outputTokens: Long = 0L,
    val estimatedYen: Double = 0.0
)
