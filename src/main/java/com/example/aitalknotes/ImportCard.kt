package com.example.aitalknotes

import android.media.MediaPlayer
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** ホームの「ファイル取り込み」: 選ぶ → 確認 → 進行（中止できる）。 */
fun LazyListScope.importSection(vm: AppViewModel) {
    item { ImportCard(vm) }
}

@Composable
private fun ImportCard(vm: AppViewModel) {
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.pickImport(uri)
    }
    val progress = vm.fileImportProgress.value
    val selected = vm.selectedImport.value
    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            when {
                progress != null -> {
                    Text("取り込み中: ${progress.fileName}")
                    LinearProgressIndicator(
                        progress = { if (progress.totalSec > 0) (progress.processedSec.toFloat() / progress.totalSec).coerceIn(0f, 1f) else 0f },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    )
                    Text("${durationText(progress.processedSec)} / ${durationText(progress.totalSec)}（${progress.doneChunks}/${progress.totalChunks}区間）")
                    if (progress.liveText.isNotBlank()) Text(progress.liveText.takeLast(200))
                    TextButton(onClick = ::cancelImport) { Text("取り込みを中止") }
                }
                selected != null -> {
                    Text("取り込むファイル: ${selected.name}")
                    Text("長さ: ${durationText(selected.durationSec)}")
                    Text("文字起こしの概算: 約%.1f円".format(selected.estimateYen))
                    Text("文字起こし: ${selected.provider.label}（${selected.model}）")
                    if (selected.isVideo) VideoThumbnail(selected.uri)
                    PreviewPlayer(vm, selected.uri)
                    Row {
                        Button(onClick = { vm.startImport() }) { Text("取り込み開始") }
                        TextButton(onClick = { vm.selectedImport.value = null }) { Text("キャンセル") }
                    }
                }
                else -> {
                    Text("音声・動画ファイルを文字起こししてログにします。")
                    Button(onClick = { picker.launch(arrayOf("audio/*", "video/*")) }) { Text("ファイルを取り込む") }
                }
            }
        }
    }
}

@Composable
private fun VideoThumbnail(uri: String) {
    val context = LocalContext.current
    val thumb by produceState<ImageBitmap?>(null, uri) { value = loadImportThumbnail(context, Uri.parse(uri)) }
    thumb?.let { Image(it, contentDescription = "動画のサムネイル", modifier = Modifier.height(120.dp)) }
}

/** 取り込み前の試し聞き。カードが消えるとプレーヤーを解放する。 */
@Composable
private fun PreviewPlayer(vm: AppViewModel, uri: String) {
    val context = LocalContext.current
    val playing = remember(uri) { mutableStateOf(false) }
    val prepared = remember(uri) { mutableStateOf(false) }
    val player = remember(uri) { MediaPlayer().apply { setOnCompletionListener { playing.value = false } } }
    DisposableEffect(player) { ReleasePlayerOnDispose(this, player) }
    TextButton(onClick = {
        try {
            if (playing.value) {
                player.pause()
            } else {
                if (!prepared.value) {
                    player.setDataSource(context, Uri.parse(uri))
                    player.prepare()
                    prepared.value = true
                }
                player.start()
            }
            playing.value = !playing.value
        } catch (e: Exception) {
            vm.userMessage.value = "このファイルは試し聞きできません。"
        }
    }) { Text(if (playing.value) "試し聞きを止める" else "試し聞き") }
}

/** 例: 425 → 「7分5秒」 */
private fun durationText(sec: Int): String = "${sec / 60}分${sec % 60}秒"
