package com.example.aitalknotes

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
fun DetailScreen(nav: NavHostController, logId: String) {
    SubScreen("ログの詳細", nav) {
    }
}
