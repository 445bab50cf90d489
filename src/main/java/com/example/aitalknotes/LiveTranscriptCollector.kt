/*
 * Copies each emitted transcript text into the view model's liveTranscript state, replacing the
 * prior text.
 */
package com.example.aitalknotes

import kotlinx.coroutines.flow.FlowCollector

internal class LiveTranscriptCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel.liveTranscript.value = value
    }
}
