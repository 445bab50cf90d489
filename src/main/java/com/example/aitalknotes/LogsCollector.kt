/*
 * Hands each log list to handleNewLogsForReservation while viewModel.logs still holds the previous
 * list, then replaces logs with the new one.
 */
package com.example.aitalknotes

import kotlinx.coroutines.flow.FlowCollector

internal class LogsCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<List<FiveMinuteLog>> {
    override suspend fun emit(value: List<FiveMinuteLog>) {
        viewModel.handleNewLogsForReservation(value)
        viewModel.logs.clear()
        viewModel.logs.addAll(value)
    }
}
