package com.example.aitalknotes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/** 予約：決めた時間のあいだ、新しいログが届くたびに AI のコメントをもらう。 */
fun LazyListScope.reservationSection(vm: AppViewModel) {
    item { ReservationCard(vm) }
}

@Composable
private fun ReservationCard(vm: AppViewModel) {
    val r = vm.reservation.value
    var minutes by rememberSaveable { mutableStateOf("10") }
    var purposeName by rememberSaveable { mutableStateOf(reservationDefaultPurpose.name) }
    var consent by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    val purposes = remember { listOf(reservationDefaultPurpose) + vm.storage.loadPurposes() }
    fun start() = vm.startReservation(minutes.toIntOrNull() ?: 0, purposeName)

    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text("予約", style = MaterialTheme.typography.titleMedium)
            if (!r.active) {
                Text("決めた時間のあいだ、新しいログが届くたびにAIがコメントします（API料金がかかります）。")
                OutlinedTextField(
                    minutes, onValueChange = { minutes = it.filter(Char::isDigit) }, label = { Text("予約時間（分）") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true,
                )
                Box {
                    TextButton(onClick = { menu = true }) { Text("目的：$purposeName") }
                    DropdownMenu(menu, onDismissRequest = { menu = false }) {
                        purposes.forEach { p ->
                            DropdownMenuItem(text = { Text(p.name) }, onClick = { purposeName = p.name; menu = false })
                        }
                    }
                }
                Button(enabled = (minutes.toIntOrNull() ?: 0) > 0, onClick = {
                    if (vm.settings.value.apiCostConsent) start() else consent = true
                }) { Text("予約開始") }
            } else {
                val left = ((r.endsAtMillis - maxOf(vm.reservationNow.longValue, r.startedAtMillis) + 59_999) / 60_000).coerceAtLeast(0)
                Text("${r.purpose}・${r.durationMinutes}分（${formatTime(r.endsAtMillis)}まで、残り約${left}分）" + if (r.paused) "・一時停止中" else "")
                Row {
                    if (r.paused) {
                        TextButton(onClick = { vm.reservation.value = r.copy(paused = false) }) { Text("再開") }
                    } else {
                        TextButton(onClick = { vm.reservation.value = r.copy(paused = true) }) { Text("一時停止") }
                    }
                    TextButton(onClick = { vm.reservation.value = r.copy(active = false, paused = false) }) { Text("終了") }
                }
            }
            if (r.latestComment.isNotEmpty()) {
                Text("最新のコメント", style = MaterialTheme.typography.titleSmall)
                Text(r.latestComment)
            }
            if (r.comments.size > 1) {
                Text("これまでのコメント（${r.comments.size}件）", style = MaterialTheme.typography.titleSmall)
                r.comments.forEachIndexed { i, c -> Text("${i + 1}. $c", style = MaterialTheme.typography.bodySmall) }
            }
        }
    }

    if (consent) AlertDialog(
        onDismissRequest = { consent = false },
        title = { Text("API料金への同意") },
        text = { Text("予約中は新しいログが届くたびに${vm.settings.value.provider.label}へ送信し、ご自身のAPIキーにAPI料金が請求されます。") },
        confirmButton = {
            TextButton(onClick = {
                consent = false
                vm.saveSettings(vm.settings.value.copy(apiCostConsent = true))
                start()
            }) { Text("同意して開始") }
        },
        dismissButton = { TextButton(onClick = { consent = false }) { Text("キャンセル") } },
    )
}
