/*
 * Immutable settings that pair an industry id, "general" by default, with custom terms, none by
 * default.
 */
package com.example.aitalknotes

data class VocabularySettings(
    val industryId: String = "general",
    val customTerms: List<String> = emptyList()
)
