package com.example.aitalknotes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

/** ホーム上部のお知らせ（初回案内、ユーザー向けメッセージ、上限の案内、読み上げ・再生の通知）。 */
fun LazyListScope.messagesSection(vm: AppViewModel, nav: NavHostController) {
    item { OnboardingCard(vm) }
    item { MessageCard(vm.userMessage) }
    item {
        MessageCard(vm.settingsActionMessage) {
            TextButton(onClick = { vm.settingsActionMessage.value = null; nav.navigate("settings") }) { Text("設定を開く") }
        }
    }
    item { MessageCard(vm.readAloud.notice) }
    item { MessageCard(vm.audioPlayback.notice) }
}

@Composable
fun MessageCard(message: MutableState<String?>, action: @Composable () -> Unit = {}) {
    val text = message.value ?: return
    Card(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(text)
            Row {
                action()
                TextButton(onClick = { message.value = null }) { Text("閉じる") }
            }
        }
    }
}
