/*
 * Builds the home screen's AI answer history inside a lazy list. It holds a header card with
 * search and a trash toggle, and a sticky item that makes the list follow the sentence being read
 * aloud and hosts the permanent-delete dialog. One item follows per matching answer. State shared
 * across these items lives in AiHistoryUiState on AppViewModel. Cards report the reading
 * sentence's root y into readingYInRoot; AiHistoryFollow compares it with the list's top and
 * scrolls. Any user scroll turns following off until the return button is tapped.
 */
package com.example.aitalknotes

import android.app.Application
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Key of the sticky follow item; it is also used to find that item in layoutInfo when measuring
 * the list top.
 */
private const val FOLLOW_KEY = "aiHistoryFollow"

/** AI回答履歴の画面状態。ホームの LazyColumn の項目をまたぐので AppViewModel が持つ。 */
class AiHistoryUiState {
    val query = mutableStateOf("")
    val showTrash = mutableStateOf(false)
    val pendingDeleteId = mutableStateOf<String?>(null)
    /** 読み上げ中の文の上端（ルート座標）。分からなければ null */
    val readingYInRoot = mutableStateOf<Float?>(null)
    /**
     * autoFollow and scrollingBySelf are shared by the cards' read button and the sticky follow
     * item.
     */
    val follow = ReadAloudFollowState()
}

/** 検索語が本文・質問・目的・役割のどれかに含まれるか（空なら全件）。 */
private fun SavedAiAnswer.matches(q: String): Boolean =
    q.isEmpty() || listOf(body, question, purpose, role).any { it.contains(q, ignoreCase = true) }

/** ホームの「AI回答履歴」：検索・ゴミ箱表示の切り替え、回答カード、完全削除の確認、読み上げ位置の追従。 */
@OptIn(ExperimentalFoundationApi::class)
fun LazyListScope.aiHistorySection(vm: AppViewModel, listState: LazyListState) {
    val h = vm.aiHistory
    // The term is trimmed, so spaces alone count as no search.
    val q = h.query.value.trim()
    // Only answers whose trashed flag equals the toggle are listed. Typed as List<Any> for the key
    // and content-type helpers, which cast back to SavedAiAnswer.
    val answers: List<Any> = vm.aiAnswers
        .filter { it.trashed == h.showTrash.value && it.matches(q) }
        .sortedWith(SavedAiAnswerCreatedDescendingComparator())
    // A paused answer still counts as active, so the return button stays available while paused.
    val activeId = vm.readAloud.speakingId.value ?: vm.readAloud.pausedId.value
    // Looked up in the full list, not the filtered one, so the playing answer is found even when
    // search or the trash view hides it.
    val playingAnswer = vm.aiAnswers.firstOrNull { it.id == activeId }
    item { AiHistoryHeader(h, empty = answers.isEmpty(), searching = q.isNotEmpty()) }
    // 履歴のカードが見えている間は常に組み立てられる（固定見出し）ので、追従と確認ダイアログをここに置く
    stickyHeader(key = FOLLOW_KEY) { AiHistoryFollow(vm, listState, answers, activeId) }
    val content = AiHistoryItemContent(
        answers, vm.getApplication<Application>(), vm, q, playingAnswer, h.showTrash, h.pendingDeleteId, h.readingYInRoot,
    )
    // Count, keys and content types all come from the same filtered list, so the index passed to
    // content lines up with answers.
    items(
        answers.size,
        key = AiHistoryItemKeyAt({ (it as SavedAiAnswer).id }, answers),
        contentType = AiHistoryItemContentTypeAt(AiHistoryNullContentType, answers),
        // The compose compiler gives a class no Function4 bridge for a composable function type, so passing
        // content itself fails at run time (AbstractMethodError); the lambda calls it directly.
    ) { content(this, it) }
}

@Composable
private fun AiHistoryHeader(h: AiHistoryUiState, empty: Boolean, searching: Boolean) {
    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("AI回答履歴", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                value = h.query.value,
                onValueChange = { h.query.value = it },
                label = { Text("履歴を検索") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // toggleable on the whole row makes the label clickable too; the Switch gets a null
            // handler so a tap is not handled twice.
            Row(
                Modifier.fillMaxWidth().toggleable(value = h.showTrash.value, onValueChange = { h.showTrash.value = it }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("ゴミ箱を表示", Modifier.weight(1f))
                Switch(checked = h.showTrash.value, onCheckedChange = null)
            }
            // The search case is checked first: an empty search result in the trash says no match
            // rather than empty trash.
            if (empty) {
                Text(
                    when {
                        searching -> "一致する回答はありません。"
                        h.showTrash.value -> "ゴミ箱は空です。"
                        else -> "保存されたAI回答はありません。"
                    },
                )
            }
        }
    }
}

/**
 * 読み上げ中の文が見える位置にあるよう、自動追従が有効な間ホームの一覧をスクロールする。
 * ユーザーがスクロールしたら追従をやめ、「読み上げ位置に戻る」で再開する。完全削除の確認もここで出す。
 */
@Composable
private fun AiHistoryFollow(vm: AppViewModel, listState: LazyListState, answers: List<Any>, activeId: String?) {
    val h = vm.aiHistory
    val follow = h.follow
    val scope = rememberCoroutineScope()
    // Any scroll not started by this code turns following off; scrollingBySelf marks the scrolls
    // issued below.
    LaunchedEffect(listState) {
        snapshotFlow { listState.isScrollInProgress }.collect { if (it && !follow.scrollingBySelf) follow.autoFollow = false }
    }
    // 一覧の表示領域の上端（ルート座標）
    val listTop = remember { mutableStateOf<Float?>(null) }
    val y = h.readingYInRoot.value
    // Runs again whenever the sentence position, the list top or the follow flag changes.
    LaunchedEffect(y, listTop.value, follow.autoFollow) {
        val top = listTop.value
        if (y == null || top == null || !follow.autoFollow) return@LaunchedEffect
        val height = listState.layoutInfo.viewportSize.height
        val inList = y - top
        // 表示領域の上から1割〜6割の間に置く。外れたら3割の位置へ
        if (inList < height * 0.1f || inList > height * 0.6f) {
            // Set around the scroll so the collector above does not treat it as a user scroll.
            follow.scrollingBySelf = true
            listState.scrollBy(inList - height * 0.3f)
            follow.scrollingBySelf = false
        }
    }
    Box(
        Modifier.fillMaxWidth().onGloballyPositioned { c ->
            val info = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == FOLLOW_KEY }
            // The sticky item's offset is its distance from the viewport top, so subtracting it
            // from the item's root y gives the list top. While the item is not visible, the last
            // value is kept.
            if (info != null) listTop.value = c.positionInRoot().y - info.offset
        },
    ) {
        // Shown only while something is reading and following has been turned off.
        if (activeId != null && !follow.autoFollow) {
            Button(
                onClick = {
                    follow.autoFollow = true
                    // 読み上げ中のカードが画面外なら、そのカードまで移る
                    val i = answers.indexOfFirst { (it as SavedAiAnswer).id == activeId }
                    val self = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == FOLLOW_KEY }
                    if (h.readingYInRoot.value == null && i >= 0 && self != null) {
                        scope.launch {
                            follow.scrollingBySelf = true
                            listState.scrollToItem(self.index + 1 + i)
                            follow.scrollingBySelf = false
                        }
                    }
                },
                modifier = Modifier.padding(horizontal = 12.dp),
            ) { Text("読み上げ位置に戻る") }
        }
    }
    val pending = h.pendingDeleteId.value
    if (pending != null) {
        // Dismiss and cancel only clear the pending id. Only confirm deletes, using the id
        // captured when the dialog was composed.
        AlertDialog(
            onDismissRequest = { h.pendingDeleteId.value = null },
            title = { Text("この回答を完全に削除しますか？") },
            text = { Text("完全に削除した回答は元に戻せません。") },
            confirmButton = {
                TextButton(onClick = {
                    h.pendingDeleteId.value = null
                    vm.deleteAiAnswerForever(pending)
                }) { Text("完全に削除する") }
            },
            dismissButton = { TextButton(onClick = { h.pendingDeleteId.value = null }) { Text("キャンセル") } },
        )
    }
}
