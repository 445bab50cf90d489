package com.example.aitalknotes

import java.util.UUID

/**
 * 相談目的のカスタムプリセット（名前と指示文）。
 */
data class ConsultationPurpose(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val instruction: String,
)
