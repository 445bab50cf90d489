package com.example.aitalknotes

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.navigation.NavHostController

fun LazyListScope.reservationSection(vm: AppViewModel) {
}
