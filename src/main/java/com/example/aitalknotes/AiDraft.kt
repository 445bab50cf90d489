/*
 * Bundles the chosen log IDs and the prompt text, deriving the text's length and size.
 */
package com.example.aitalknotes

data class AiDraft(
    val logIds: List<String>,
    val targetTime: String,
    val selectedLogCount: Int,
    val body: String
) {
    val charCount: Int get() = body.length
    /**
     * Takes the body's UTF-8 byte count over 1024 and never goes below 0.1, so 2048 bytes gives
     * 2.0 and an empty body gives 0.1.
     */
    val dataKb: Double get() = (body.toByteArray(Charsets.UTF_8).size / 1024.0).coerceAtLeast(0.1)
}
