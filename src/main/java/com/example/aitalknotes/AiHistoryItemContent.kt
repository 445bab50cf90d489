/*
 * Renders one row of the AI history list. It casts the item at the index to a saved answer, reads
 * whether the trash view is shown, and hands both to AiAnswerCard with remembered callbacks. Those
 * callbacks trash or restore through the view model, or write the pending-delete id and reading
 * position into shared state.
 */
package com.example.aitalknotes

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class AiHistoryItemContent(
    private val items: List<Any>,
    private val context: Context,
    private val vm: AppViewModel,
    private val q: String,
    private val playingAnswer: SavedAiAnswer?,
    private val showTrash: MutableState<Boolean>,
    private val pendingDeleteId: MutableState<String?>,
    private val readingYInRoot: MutableState<Float?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val answer = items[index] as SavedAiAnswer
        val isTrash = showTrash.value
        val onTrash = remember(vm) { TrashAiAnswerHandler(vm) }
        val onRestore = remember(vm) { RestoreAiAnswerHandler(vm) }
        val onSetPendingDeleteId = remember { PendingDeleteIdSetter(pendingDeleteId) }
        // Keyed on the answer and the playing answer so the updater is rebuilt when playback moves
        // to another answer; without both keys it would compare against a stale one.
        val onSetReadingYInRoot = remember(answer, playingAnswer) { ReadingYInRootUpdater(answer, playingAnswer, readingYInRoot) }
        AiAnswerCard(
            answer,
            context,
            vm,
            isTrash,
            q,
            onTrash,
            onRestore,
            onSetPendingDeleteId,
            onSetReadingYInRoot,
        )
    }
}
