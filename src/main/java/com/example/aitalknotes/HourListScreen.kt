package com.example.aitalknotes

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
fun HourListScreen(nav: NavHostController, day: String) {
    SubScreen(day, nav) {
    }
}
