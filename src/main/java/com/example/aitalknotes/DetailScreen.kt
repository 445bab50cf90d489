package com.example.aitalknotes

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch

private val SPEEDS = listOf(0.75f, 1f, 1.5f, 2f)

/** 本文の項目の位置（スクロール先）。 */
private const val TEXT_ITEM = 5

/** ログ1件の詳細：本文（語彙・検索・再生中の強調）、重要・ゴミ箱・削除・コピー・共有・AI相談、音声の再生。 */
@Composable
fun DetailScreen(nav: NavHostController, logId: String) {
    val vm = appViewModel()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val query = rememberSaveable { mutableStateOf("") }
    val hit = remember { mutableIntStateOf(0) }
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
    val pendingDeleteId = remember { mutableStateOf<String?>(null) }
    val onDelete = remember { PendingDeleteIdSetter(pendingDeleteId) }
    val terms = remember { vocabularyTerms(vm.storage.loadVocabulary()) }
    LaunchedEffect(logId) {
        vm.lastViewedLogId.value = logId
        vm.logsScrolledTo = null
    }
    val log = vm.logs.firstOrNull { it.id == logId }
    if (log == null) {
        SubScreen("ログの詳細", nav) { item { Text("このログは見つかりません", Modifier.padding(16.dp)) } }
        return
    }
    val pb = vm.audioPlayback
    val active = pb.playingId.value == log.id || pb.pausedId.value == log.id
    val textMap = remember(log) { AudioTextMap.of(log) }
    val playing = if (active) textMap.rangeAt(pb.positionMillis.intValue)?.let { it.start until it.end } else null
    val hl = remember(log.text, terms, query.value, playing) { buildDetailHighlight(log.text, terms, query.value, playing) }
    val hits = hl.queryOffsets
    fun showHit(i: Int) {
        hit.intValue = i
        val l = layout.value ?: return
        scope.launch { listState.scrollToItem(TEXT_ITEM, l.getLineTop(l.getLineForOffset(hits[i])).toInt()) }
    }
    val shareText = vm.settings.value.withSharePrompt(log.text)

    SubScreen("ログの詳細", nav, listState) {
        item {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text("${log.dayKey} ${log.displayRange}", style = MaterialTheme.typography.titleMedium)
                Text(log.importedFrom?.let { "取り込み元: $it" } ?: "録音")
                if (log.source.isNotBlank()) Text("文字起こし: ${log.source}")
            }
        }
        item {
            Column(Modifier.padding(horizontal = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    FilterChip(
                        selected = log.important,
                        onClick = { LogStore.update(log.copy(important = !log.important)) },
                        label = { Text("重要") },
                        modifier = Modifier.padding(horizontal = 8.dp),
                    )
                    if (log.trashed) {
                        TextButton(onClick = { LogStore.update(log.copy(trashed = false)) }) { Text("元に戻す") }
                    } else {
                        TextButton(onClick = { LogStore.update(log.copy(trashed = true)); vm.selectedIds.remove(log.id) }) { Text("ゴミ箱へ") }
                    }
                    TextButton(onClick = { onDelete(log.id) }) { Text("完全に削除") }
                }
                Row {
                    TextButton(onClick = {
                        context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("ログ", shareText))
                    }) { Text("コピー") }
                    TextButton(onClick = {
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText)
                        context.startActivity(Intent.createChooser(send, "共有"))
                    }) { Text("共有") }
                    TextButton(onClick = { vm.selectOnly(listOf(log.id)); nav.popBackStack("home", inclusive = false) }) { Text("AIに相談") }
                }
            }
        }
        item { AudioCard(vm, log, active) }
        item { MessageCard(pb.notice) }
        item {
            Column(Modifier.padding(horizontal = 16.dp)) {
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it; hit.intValue = 0 },
                    label = { Text("検索") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text("語彙の一致: ${hl.vocabHits}件" + if (query.value.isBlank()) "" else "　検索の一致: " +
                    if (hits.isEmpty()) "0件" else "${hit.intValue.coerceAtMost(hits.size - 1) + 1}/${hits.size}件")
                Row {
                    TextButton(onClick = { showHit((hit.intValue - 1 + hits.size) % hits.size) }, enabled = hits.isNotEmpty()) { Text("前の一致") }
                    TextButton(onClick = { showHit((hit.intValue + 1) % hits.size) }, enabled = hits.isNotEmpty()) { Text("次の一致") }
                }
            }
        }
        item { Text(hl.text, Modifier.padding(16.dp), onTextLayout = { layout.value = it }) }
    }
    if (pendingDeleteId.value == log.id) {
        ConfirmDeleteDialog(
            onConfirm = {
                if (active) pb.release()
                LogStore.deleteForever(listOf(log.id))
                vm.selectedIds.remove(log.id)
                nav.popBackStack()
            },
            onDismiss = { pendingDeleteId.value = null },
        )
    }
}

@Composable
private fun AudioCard(vm: AppViewModel, log: FiveMinuteLog, active: Boolean) {
    val pb = vm.audioPlayback
    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Column(Modifier.padding(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("音声", Modifier.padding(horizontal = 8.dp))
                when {
                    pb.playingId.value == log.id -> TextButton(onClick = { pb.pause() }) { Text("一時停止") }
                    pb.pausedId.value == log.id -> TextButton(onClick = { pb.resume() }) { Text("再開") }
                    else -> TextButton(onClick = { pb.play(log) }) { Text("再生") }
                }
                if (active) {
                    TextButton(onClick = { pb.skipChunk(-1) }) { Text("前へ") }
                    TextButton(onClick = { pb.skipChunk(1) }) { Text("次へ") }
                }
            }
            if (active) Text("${clock(pb.positionMillis.intValue)} / ${clock(pb.durationMillis.intValue)}", Modifier.padding(horizontal = 8.dp))
            if (log.audioFilePath != null) Row {
                SPEEDS.forEach { s ->
                    FilterChip(
                        selected = pb.speed.floatValue == s,
                        onClick = { pb.changeSpeed(s) },
                        label = { Text("${s}倍") },
                        modifier = Modifier.padding(horizontal = 4.dp),
                    )
                }
            }
        }
    }
}

private fun clock(millis: Int): String = "%d:%02d".format(millis / 60000, millis / 1000 % 60)
