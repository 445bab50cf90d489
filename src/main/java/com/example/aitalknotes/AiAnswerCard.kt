package com.example.aitalknotes

import android.content.Context
import androidx.compose.runtime.Composable

/** AI回答履歴の1件。 */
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
}
