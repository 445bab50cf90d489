/*
 * Stores every emitted start time in recordingStartedAt. Only a positive value updates
 * sessionStartForSelect, so zero keeps the last session start.
 */
package com.example.aitalknotes

import kotlinx.coroutines.flow.FlowCollector

internal class RecordingStartCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        viewModel.recordingStartedAt.value = value
        if (value > 0L) {
            viewModel.sessionStartForSelect = value
        }
    }
}
