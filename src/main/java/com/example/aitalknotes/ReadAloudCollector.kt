/*
 * Forwards every emitted read-aloud state, unfiltered, to the view model's readAloud holder
 * through applyState.
 */
package com.example.aitalknotes

import kotlinx.coroutines.flow.FlowCollector

internal class ReadAloudCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<ReadAloudState> {
    override suspend fun emit(value: ReadAloudState) {
        viewModel.readAloud.applyState(value)
    }
}
