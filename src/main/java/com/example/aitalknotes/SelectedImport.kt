/*
 * Immutable record of a picked import with its duration, yen estimate, provider and model.
 */
package com.example.aitalknotes

data class SelectedImport(
    val uri: String,
    val name: String,
    val durationSec: Int,
    val baseMillis: Long,
    val estimateYen: Double,
    val provider: ApiProvider,
    val model: String,
    val isVideo: Boolean = false,
    val originalFileMillis: Long = 0L
)
