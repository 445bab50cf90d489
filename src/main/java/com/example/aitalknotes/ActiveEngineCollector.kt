/*
 * Copies each emitted transcription engine into the view model's activeEngine state, replacing the
 * previous value.
 */
package com.example.aitalknotes

import kotlinx.coroutines.flow.FlowCollector

internal class ActiveEngineCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<TranscriptionEngine> {
    override suspend fun emit(value: TranscriptionEngine) {
        viewModel.activeEngine.value = value
    }
}
