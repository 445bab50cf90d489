package com.example.aitalknotes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private val onboardSteps = listOf(
    OnboardStep(Icons.Filled.PlayArrow, "録音して5分ごとに記録", "録音を始めると、会話が5分ごとのログに文字起こしされて端末に保存されます。"),
    OnboardStep(Icons.Filled.Settings, "APIキーを設定", "高精度の文字起こしとAIへの相談には、設定でOpenAIまたはGeminiのAPIキーを入力し「検証」で確認します。"),
    OnboardStep(Icons.AutoMirrored.Filled.Send, "AIに相談", "ログを選び、立場と相談目的を選んでAIに要約や議事録を頼めます。送信前に内容を確認できます。"),
    OnboardStep(Icons.Filled.Lock, "データを守る", "設定でPINロック、利用上限、バックアップを設定できます。"),
)

/** 初回起動時の案内（OnboardStep）。「はじめる」で閉じ、以後は出さない。 */
@Composable
fun OnboardingCard(vm: AppViewModel) {
    var done by remember { mutableStateOf(vm.storage.isOnboardingDone()) }
    if (done) return
    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text("AI Talk Notesへようこそ", style = MaterialTheme.typography.titleMedium)
            onboardSteps.forEach { step ->
                Row(Modifier.padding(vertical = 6.dp)) {
                    Icon(step.icon, contentDescription = null, modifier = Modifier.padding(end = 12.dp))
                    Column {
                        Text(step.title, style = MaterialTheme.typography.titleSmall)
                        Text(step.body, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            Button(onClick = { vm.storage.setOnboardingDone(true); done = true }) { Text("はじめる") }
        }
    }
}
