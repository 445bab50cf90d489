/*
 * Filled by extractUsage from a response's usageMetadata; each count stays zero when its field is
 * absent.
 */
package com.example.aitalknotes

data class TokenUsage(
    val inputTokens: Int = 0,
    val outputTokens: Int = 0,
    val thinkingTokens: Int = 0
)
