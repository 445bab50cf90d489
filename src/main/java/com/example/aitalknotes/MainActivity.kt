/*
 * Hosts the Compose UI. It applies the theme, creates one NavController shared by AppNavEffects
 * and every screen, and maps string routes to screens, starting at "home". Route arguments are
 * read as strings. A missing day falls back to Clock.today(), while a missing logId leaves that
 * destination empty.
 */
package com.example.aitalknotes

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge is enabled before setContent, so content draws behind the system bars.
        enableEdgeToEdge()
        setContent {
            MyApplicationTheme {
                val nav = rememberNavController()
                AppNavEffects(nav)
                NavHost(navController = nav, startDestination = "home") {
                    composable("home") { HomeScreen(nav) }
                    composable("datePicker") { DatePickerScreen(nav) }
                    composable(
                        route = "hourList/{day}",
                        arguments = listOf(navArgument("day") { type = NavType.StringType })
                    ) { backStackEntry ->
                        HourListScreen(nav, backStackEntry.arguments?.getString("day") ?: Clock.today())
                    }
                    composable(
                        route = "detail/{logId}",
                        arguments = listOf(navArgument("logId") { type = NavType.StringType })
                    ) { backStackEntry ->
                        DetailScreen(nav, backStackEntry.arguments?.getString("logId") ?: return@composable)
                    }
                    composable("settings") { SettingsScreen(nav) }
                }
            }
        }
    }
}
