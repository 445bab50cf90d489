/*
 * Copies each emitted recording status into the view model's recordingStatus state, replacing the
 * previous one.
 */
package com.example.aitalknotes

import kotlinx.coroutines.flow.FlowCollector

internal class RecordingStatusCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<RecordingStatus> {
    override suspend fun emit(value: RecordingStatus) {
        viewModel.recordingStatus.value = value
    }
}
