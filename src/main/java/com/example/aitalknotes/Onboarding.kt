package com.example.aitalknotes

import androidx.compose.runtime.Composable

/** 初回起動時の案内（OnboardStep）。 */
@Composable
fun OnboardingCard(vm: AppViewModel) {
}
