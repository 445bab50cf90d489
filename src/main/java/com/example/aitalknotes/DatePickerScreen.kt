package com.example.aitalknotes

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
fun DatePickerScreen(nav: NavHostController) {
    SubScreen("日付から探す", nav) {
    }
}
