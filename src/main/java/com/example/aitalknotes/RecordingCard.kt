package com.example.aitalknotes

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay

fun LazyListScope.recordingSection(vm: AppViewModel) {
    item { RecordingCard(vm) }
}

/** 録音を始める（録音サービスを起動し、録音を望む印を残す）。 */
fun AppViewModel.startRecording() {
    if (recordingStatus.value != RecordingStatus.Idle) return
    storage.setRecordingDesired(true)
    RecordingService.start(getApplication())
}

/** 録音を止める。ログ作成が終わるまで「停止処理中…」を出す。 */
fun AppViewModel.stopRecording() {
    busyMessage.value = "停止処理中…"
    RecordingService.stop(getApplication())
}

@Composable
private fun RecordingCard(vm: AppViewModel) {
    val context = LocalContext.current
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) vm.startRecording() else vm.userMessage.value = "マイクの使用が許可されていないため録音できません。"
    }
    val status = vm.recordingStatus.value
    val startedAt = vm.recordingStartedAt.value
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(startedAt) {
        while (startedAt > 0L) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }
    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text("録音と文字起こし", style = MaterialTheme.typography.titleMedium)
            Text("状態: ${status.label}")
            if (status == RecordingStatus.Idle) {
                Button(onClick = {
                    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                    if (granted) vm.startRecording() else askMic.launch(Manifest.permission.RECORD_AUDIO)
                }) { Text("録音開始") }
            } else {
                Button(onClick = vm::stopRecording, enabled = status != RecordingStatus.Stopping) { Text("録音停止") }
                vm.activeEngine.value?.let { Text("方式: ${it.label}") }
                vm.activeProvider.value?.let { Text("API: ${it.label}") }
                vm.activeInputDevice.value?.let { Text("入力: $it") }
                if (startedAt > 0L) Text("経過: ${elapsedText(maxOf(now, System.currentTimeMillis()) - startedAt)}")
            }
            vm.busyMessage.value?.let { Text(it) }
            vm.lastTranscribedAt.value?.let { Text("最終文字起こし: ${formatTime(it)}") }
            val live = vm.liveTranscript.value
            if (live.isNotEmpty()) Text(live.takeLast(500), style = MaterialTheme.typography.bodySmall)
        }
    }
}

private fun elapsedText(ms: Long): String {
    val sec = ms.coerceAtLeast(0L) / 1000
    return if (sec >= 3600) "%d:%02d:%02d".format(sec / 3600, sec / 60 % 60, sec % 60) else "%d:%02d".format(sec / 60, sec % 60)
}
