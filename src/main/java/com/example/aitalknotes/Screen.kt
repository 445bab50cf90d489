package com.example.aitalknotes

/** AppViewModel.navRoot / navTo の行き先。 */
sealed class Screen {
    data object Logs : Screen()
    data class Detail(val logId: String) : Screen()
}
