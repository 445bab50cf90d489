package com.example.aitalknotes

/**
 * 1回分のトークン使用量と推定コスト（円）の記録。
 */
data class CostLogEntry(
    val timeMillis: Long,
    val model: String,
    val kind: String,
    val audioSeconds: Int,
    val inputTokens: Int,
    val outputTokens: Int,
    val thinkingTokens: Int,
    val success: Boolean,
    val estimatedYen: Double,
)
