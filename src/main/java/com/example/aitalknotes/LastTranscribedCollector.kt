/*
 * Copies each emitted timestamp, null included, into the view model's lastTranscribedAt state.
 */
package com.example.aitalknotes

import kotlinx.coroutines.flow.FlowCollector

internal class LastTranscribedCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<Long?> {
    override suspend fun emit(value: Long?) {
        viewModel.lastTranscribedAt.value = value
    }
}
