/*
 * Applies a Material 3 light color scheme, with its own primary and secondary colors, to all the
 * composable content passed in.
 */
package com.example.aitalknotes

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun MyApplicationTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = Color(0xFF1E5AA8), secondary = Color(0xFF2E7D32)),
        content = content,
    )
}
