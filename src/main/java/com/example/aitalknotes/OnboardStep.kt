package com.example.aitalknotes

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One step's icon, title and body; private, so usable only within this file.
 */
private data class OnboardStep(
    val icon: ImageVector,
    val title: String,
    val body: String
)
