package com.example.aitalknotes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.first

/** 日付ごとにまとめたときの見出し行。 */
private data class LogDay(val day: String, val count: Int)

/** ホームのログ一覧（またはゴミ箱）。新しい順で、設定により日付見出しの下にまとめて畳める。 */
fun LazyListScope.logsSection(vm: AppViewModel, nav: NavHostController, listState: LazyListState) {
    val trash = vm.logsShowTrash.value
    val byDate = vm.settings.value.logsCollapsedByDate
    val logs = vm.logs.filter { it.trashed == trash }.sortedWith(FiveMinuteLogStartComparator().reversed())
    val rows: List<Any> = if (!byDate) logs else logs.groupBy { it.dayKey }.flatMap { (day, dayLogs) ->
        listOf(LogDay(day, dayLogs.size)) + if (day in vm.openLogDays) dayLogs else emptyList()
    }
    item { LogsHeader(vm, trash, byDate) }
    if (rows.isEmpty()) item { Text(if (trash) "ゴミ箱は空です" else "ログはまだありません", Modifier.padding(16.dp)) }
    items(
        rows.size,
        key = LogsItemKeyAt({ if (it is FiveMinuteLog) it.id else "day:" + (it as LogDay).day }, rows),
        contentType = LogsItemContentTypeAt(LogsNullContentType, rows),
    ) { i ->
        when (val row = rows[i]) {
            is LogDay -> DayHeader(vm, row)
            is FiveMinuteLog -> LogRow(vm, nav, row)
        }
    }
}

@Composable
private fun LogsHeader(vm: AppViewModel, trash: Boolean, byDate: Boolean) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("ログ一覧", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            FilterChip(selected = trash, onClick = { vm.logsShowTrash.value = !trash }, label = { Text("ゴミ箱") })
        }
        Row(
            Modifier.fillMaxWidth().toggleable(byDate, onValueChange = { vm.saveSettings(vm.settings.value.copy(logsCollapsedByDate = it)) }),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("日付ごとにまとめる", Modifier.weight(1f))
            Switch(checked = byDate, onCheckedChange = null)
        }
    }
}

@Composable
private fun DayHeader(vm: AppViewModel, row: LogDay) {
    val open = row.day in vm.openLogDays
    TextButton(onClick = { if (open) vm.openLogDays.remove(row.day) else vm.openLogDays.add(row.day) }, Modifier.padding(horizontal = 4.dp)) {
        Text("${row.day}（${row.count}件）")
        Icon(if (open) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown, contentDescription = null)
    }
}

@Composable
private fun LogRow(vm: AppViewModel, nav: NavHostController, log: FiveMinuteLog) {
    val pendingDeleteId = remember { mutableStateOf<String?>(null) }
    val onDelete = remember { PendingDeleteIdSetter(pendingDeleteId) }
    Card(
        onClick = { vm.lastViewedLogId.value = log.id; nav.navigate("detail/${log.id}") },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
    ) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (!log.trashed) Checkbox(
                checked = log.id in vm.selectedIds,
                onCheckedChange = { vm.toggleSelection(log.id) },
                modifier = Modifier.semantics { contentDescription = "${log.dayKey} ${log.displayRange}を選択" },
            )
            Column(Modifier.weight(1f)) {
                val marks = listOfNotNull("★重要".takeIf { log.important }, "AI送信済み".takeIf { log.aiSent })
                Text((listOf("${log.dayKey} ${log.displayRange}") + marks).joinToString("  "), style = MaterialTheme.typography.labelMedium)
                Text(log.text, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        if (log.trashed) Row {
            TextButton(onClick = { LogStore.update(log.copy(trashed = false)) }) { Text("元に戻す") }
            TextButton(onClick = { onDelete(log.id) }) { Text("完全に削除") }
        }
    }
    if (pendingDeleteId.value == log.id) {
        ConfirmDeleteDialog(onConfirm = { LogStore.deleteForever(listOf(log.id)) }, onDismiss = { pendingDeleteId.value = null })
    }
}

/** 完全に削除する前の確認。 */
@Composable
fun ConfirmDeleteDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("完全に削除") },
        text = { Text("このログと音声を削除します。元に戻せません。") },
        confirmButton = { TextButton(onClick = { onDismiss(); onConfirm() }) { Text("削除する") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("キャンセル") } },
    )
}

/**
 * 最後に見たログ（詳細から戻った時、取り込み後）をホームの一覧で見える位置へ送る。ほかの欄の行数は
 * わからないので、上から1画面ずつ送ってその行を探し、見つからなければ元の位置に戻す。
 */
@Composable
fun LastViewedLogScroll(vm: AppViewModel, listState: LazyListState) {
    val id = vm.lastViewedLogId.value
    LaunchedEffect(id) {
        if (id == null || id == vm.logsScrolledTo) return@LaunchedEffect
        vm.logsScrolledTo = id
        val log = vm.logs.firstOrNull { it.id == id } ?: return@LaunchedEffect
        if (log.dayKey !in vm.openLogDays) vm.openLogDays.add(log.dayKey)
        snapshotFlow { listState.layoutInfo.totalItemsCount }.first { it > 0 }
        if (listState.layoutInfo.visibleItemsInfo.any { it.key == id }) return@LaunchedEffect
        val back = listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset
        var index = 0
        while (true) {
            listState.scrollToItem(index)
            val info = listState.layoutInfo
            info.visibleItemsInfo.firstOrNull { it.key == id }?.let { listState.scrollToItem(it.index); return@LaunchedEffect }
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: break
            if (last >= info.totalItemsCount - 1) break
            index = maxOf(last, index + 1)
        }
        listState.scrollToItem(back.first, back.second)
    }
}
