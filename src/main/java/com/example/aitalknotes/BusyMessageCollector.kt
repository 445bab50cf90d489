/*
 * Reacts to a new positive Long signal by clearing the busy message and auto-selecting session
 * logs.
 */
package com.example.aitalknotes

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class BusyMessageCollector(
    private val lastSeen: Ref.LongRef,
    private val viewModel: AppViewModel,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // lastSeen is a shared ref that holds the last value handled. Zero, negatives and repeats
        // are skipped: for 5, 5, 7, the handler runs for 5 and then 7.
        if (value > 0L && value != lastSeen.element) {
            lastSeen.element = value
            viewModel.busyMessage.value = null
            viewModel.autoSelectSessionLogs()
        }
    }
}
