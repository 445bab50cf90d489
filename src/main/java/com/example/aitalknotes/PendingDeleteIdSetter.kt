/*
 * Callback that writes an id into shared pending-delete state, replacing any earlier id.
 */
package com.example.aitalknotes

import androidx.compose.runtime.MutableState

internal class PendingDeleteIdSetter(
    private val pendingDeleteId: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        pendingDeleteId.value = id
    }
}
