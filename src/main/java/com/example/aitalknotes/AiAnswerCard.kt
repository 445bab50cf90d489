/*
 * Renders one saved AI answer as a card. Its body text carries two background highlights: every
 * match of the search term, and the sentence being read aloud. Its button row depends on whether
 * the card is in the trash. Read-aloud state comes from vm.readAloud, matched on the answer id.
 * The laid-out body and its top edge in root coordinates are kept so the reading sentence's
 * position can be reported upward through onReadingPositionChanged. SpeedChoice is the speed menu
 * inside that row; it saves the chosen speed to settings and also passes it to the controller
 * while this card is reading.
 */
package com.example.aitalknotes

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp

/** 検索語のハイライト */
private val SearchHighlight = Color(0xFFFFF59D)

/** 読み上げ中の文のハイライト */
private val ReadingHighlight = Color(0xFFB3E5FC)

/** AI回答履歴の1件。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AiAnswerCard(
    answer: SavedAiAnswer,
    context: Context,
    vm: AppViewModel,
    isTrash: Boolean,
    q: String,
    onTrash: (String) -> Unit,
    onRestore: (String) -> Unit,
    onSetPendingDeleteId: (String) -> Unit,
    onReadingPositionChanged: (Float?) -> Unit,
) {
    // Each flag below is true only when the controller's id equals this answer's id, so cards for
    // other answers show the plain read button.
    val ra = vm.readAloud
    val speaking = ra.speakingId.value == answer.id
    val paused = ra.pausedId.value == answer.id
    val plan = ra.activePlanFor(answer.id)
    val sentence = ra.currentSentenceFor(answer.id)
    // Both are filled by the body Text below (onTextLayout and onGloballyPositioned) and stay null
    // until the first layout pass.
    val bodyLayout = remember { mutableStateOf<TextLayoutResult?>(null) }
    val bodyTopInRoot = remember { mutableStateOf<Float?>(null) }
    // Runs again whenever the current sentence, the body layout, the body's root position or the
    // callback changes, so the reported position follows both reading progress and relayout or
    // movement of the card.
    LaunchedEffect(sentence, bodyLayout.value, bodyTopInRoot.value, onReadingPositionChanged) {
        sentence.reportReadingPosition(onReadingPositionChanged, bodyLayout, bodyTopInRoot)
    }
    // Keyed on the callback, so the disposal handler is rebuilt when a different callback is
    // passed, as well as when the card leaves composition.
    DisposableEffect(onReadingPositionChanged) { ClearReadingPositionOnDispose(onReadingPositionChanged) }

    val body = answer.body
    // Rebuilt only when the body, search term or current sentence change; layout changes reuse the
    // same string.
    val highlighted = remember(body, q, sentence) {
        buildAnnotatedString {
            append(body)
            if (q.isNotEmpty()) {
                // Matches are case-insensitive and non-overlapping because each search resumes
                // after the end of the previous hit: body "aaaa" with q "aa" highlights 0–2 and
                // 2–4, while "aaa" highlights only 0–2.
                var i = body.indexOf(q, ignoreCase = true)
                while (i >= 0) {
                    addStyle(SpanStyle(background = SearchHighlight), i, i + q.length)
                    i = body.indexOf(q, i + q.length, ignoreCase = true)
                }
            }
            // The end is clamped to the body length so a sentence range past the text does not
            // overrun; the start is used as given.
            if (sentence != null) {
                addStyle(SpanStyle(background = ReadingHighlight), sentence.displayStart, minOf(sentence.displayEnd, body.length))
            }
        }
    }

    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(answer.createdLabel, style = MaterialTheme.typography.labelMedium)
            Text("対象: ${answer.targetTime}", style = MaterialTheme.typography.bodySmall)
            Text(
                "役割: ${answer.role}　目的: ${answer.purpose}　形式: ${answer.responseStyle}",
                style = MaterialTheme.typography.bodySmall,
            )
            if (answer.question.isNotBlank()) Text("質問: ${answer.question}", style = MaterialTheme.typography.bodySmall)
            // The layout result and the top y in root coordinates feed the reading-position effect
            // above.
            Text(
                highlighted,
                Modifier.padding(vertical = 8.dp).onGloballyPositioned { bodyTopInRoot.value = it.positionInRoot().y },
                onTextLayout = { bodyLayout.value = it },
            )
            // The counter needs a plan for the sentence total; sentenceIndex is zero-based, so
            // index 2 in a 5-sentence plan shows 3/5.
            if ((speaking || paused) && plan != null) {
                val state = if (paused) "一時停止中" else "読み上げ中"
                Text("$state（${ra.sentenceIndex.intValue + 1}/${plan.sentences.size}文目）", style = MaterialTheme.typography.bodySmall)
            }
            FlowRow {
                if (isTrash) {
                    TextButton(onClick = { onRestore(answer.id) }) { Text("元に戻す") }
                    // Permanent delete only records the id as pending; the confirmation dialog
                    // shown from the history section does the actual removal.
                    TextButton(onClick = { onSetPendingDeleteId(answer.id) }) { Text("完全に削除") }
                } else {
                    // Speaking offers pause and paused offers resume. Otherwise reading starts at
                    // the saved speed, and starting turns auto-follow back on so the history list
                    // scrolls with the new reading.
                    when {
                        speaking -> TextButton(onClick = { ra.pause() }) { Text("一時停止") }
                        paused -> TextButton(onClick = { ra.resume() }) { Text("再開") }
                        else -> TextButton(onClick = {
                            vm.aiHistory.follow.autoFollow = true
                            ra.play(answer.id, body, vm.settings.value.readAloudSpeed)
                        }) { Text("読み上げ") }
                    }
                    // Sentence navigation and stop appear only while this answer is speaking or
                    // paused.
                    if (speaking || paused) {
                        TextButton(onClick = { ra.previous() }) { Text("前の文") }
                        TextButton(onClick = { ra.next() }) { Text("次の文") }
                        TextButton(onClick = { ra.stop() }) { Text("停止") }
                    }
                    // active tells SpeedChoice whether to also hand the new speed to the
                    // controller for this answer, not just save it.
                    SpeedChoice(vm, answer, active = speaking || paused)
                    // getSystemService can return null, in which case the copy does nothing.
                    TextButton(onClick = {
                        context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("AI回答", body))
                    }) { Text("コピー") }
                    // The chooser is started with FLAG_ACTIVITY_NEW_TASK, which Android requires
                    // when startActivity is called from a context that is not an Activity.
                    TextButton(onClick = {
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, body)
                        context.startActivity(Intent.createChooser(send, "AI回答を共有").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }) { Text("共有") }
                    TextButton(onClick = {
                        // ゴミ箱へ移した回答は読み上げを続けない
                        if (speaking || paused) ra.stop()
                        onTrash(answer.id)
                    }) { Text("ゴミ箱へ") }
                }
            }
        }
    }
}

/** 読み上げ速度の選択。選んだ速度は設定に残し、読み上げ中ならすぐ反映する。 */
@Composable
private fun SpeedChoice(vm: AppViewModel, answer: SavedAiAnswer, active: Boolean) {
    // Open state is local to this composition, so the menu is closed again whenever the card is
    // recreated.
    val open = remember { mutableStateOf(false) }
    // Read straight from settings, so every card's label shows the one saved speed rather than a
    // per-answer value.
    val speed = vm.settings.value.readAloudSpeed
    Box {
        TextButton(onClick = { open.value = true }) { Text("速度 ${speed}倍") }
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            // Picking an item saves a settings copy with only the speed changed, then, if this
            // card is reading, calls changeSpeed with the id and body so the controller can apply
            // it.
            READ_ALOUD_SPEEDS.forEach { s ->
                DropdownMenuItem(text = { Text("${s}倍") }, onClick = {
                    open.value = false
                    vm.saveSettings(vm.settings.value.copy(readAloudSpeed = s))
                    if (active) vm.readAloud.changeSpeed(answer.id, answer.body, s)
                })
            }
        }
    }
}
