/*
 * Replaces the contents of the view model's dailyLogs with each emitted list. An empty list leaves
 * it empty.
 */
package com.example.aitalknotes

import kotlinx.coroutines.flow.FlowCollector

internal class DailyLogsCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<List<DailyLogEntry>> {
    override suspend fun emit(value: List<DailyLogEntry>) {
        viewModel.dailyLogs.clear()
        viewModel.dailyLogs.addAll(value)
    }
}
