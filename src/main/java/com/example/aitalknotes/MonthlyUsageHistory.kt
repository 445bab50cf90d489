/*
 * One month's request, audio, token and yen totals, each defaulting to zero.
 */
package com.example.aitalknotes

data class MonthlyUsageHistory(
    val month: String,
    val requestCount: Int = 0,
    val audioSeconds: Int = 0,
    val inputTokens: Long = 0,
    val outputTokens: Long = 0,
    val usageYen: Double = 0.0,
    val estimatedYenOpenAi: Double = 0.0,
    val estimatedYenGemini: Double = 0.0
) {
    /**
     * Adds only the two provider estimates; usageYen is left out.
     */
    val estimatedYenTotal: Double get() = estimatedYenOpenAi + estimatedYenGemini
}
