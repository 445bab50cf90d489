package com.example.aitalknotes

import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController

/** アクティビティに1つの AppViewModel（どの画面からも同じインスタンス）。 */
@Composable
fun appViewModel(): AppViewModel = viewModel(LocalContext.current as ComponentActivity)

/** navRoot / navTo を NavHost へ伝え、画面キャプチャ禁止の設定を窓へ反映する。 */
@Composable
fun AppNavEffects(nav: NavHostController) {
    val vm = appViewModel()
    val activity = LocalContext.current as ComponentActivity
    LaunchedEffect(vm, nav) {
        vm.navEvents.collect { (root, screen) ->
            if (root) nav.popBackStack("home", inclusive = false)
            if (screen is Screen.Detail) nav.navigate("detail/${screen.logId}")
        }
    }
    val secure = vm.settings.value.blockScreenCapture
    LaunchedEffect(secure) {
        if (secure) activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(nav: NavHostController) {
    val vm = appViewModel()
    val listState = rememberLazyListState()
    LastViewedLogScroll(vm, listState)
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("AI Talk Notes") },
            actions = {
                IconButton(onClick = { nav.navigate("datePicker") }) { Icon(Icons.Filled.DateRange, contentDescription = "日付から探す") }
                IconButton(onClick = { nav.navigate("settings") }) { Icon(Icons.Filled.Settings, contentDescription = "設定") }
            },
        )
    }) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize(), state = listState) {
            messagesSection(vm, nav)
            recordingSection(vm)
            importSection(vm)
            reservationSection(vm)
            consultationSection(vm)
            logsSection(vm, nav, listState)
            aiHistorySection(vm, listState)
        }
    }
}
