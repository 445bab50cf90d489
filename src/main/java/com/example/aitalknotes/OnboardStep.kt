package com.example.aitalknotes

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One step's icon, title and body; internal to the module.
 */
internal data class OnboardStep(
    val icon: ImageVector,
    val title: String,
    val body: String
)
