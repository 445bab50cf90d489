/*
 * Stored AI answer with a random UUID id and creation-time defaults, plus derived strings for
 * listing it.
 */
package com.example.aitalknotes

import java.util.UUID

data class SavedAiAnswer(
    val id: String = UUID.randomUUID().toString(),
    val createdAtMillis: Long = System.currentTimeMillis(),
    val targetTime: String,
    val role: String,
    val purpose: String,
    val responseStyle: String,
    val question: String,
    val body: String,
    val trashed: Boolean = false
) {
    val createdLabel: String get() = formatDay(createdAtMillis) + " " + formatTime(createdAtMillis)
    val preview: String
        get() {
            // Collapses each whitespace run, newlines included, to one space, so the preview stays
            // on one line.
            val compact = body.replace(Regex("\\s+"), " ").trim()
            // A 100-character body becomes its first 40 characters plus "...", which is 43
            // characters.
            return if (compact.length <= 40) compact else compact.take(40) + "..."
        }
}
