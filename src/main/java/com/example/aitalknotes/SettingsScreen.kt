package com.example.aitalknotes

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
fun SettingsScreen(nav: NavHostController) {
    SubScreen("設定", nav) {
    }
}
