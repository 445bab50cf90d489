/*
 * Handles a finished file import. How many logs it produced decides the selection and navigation;
 * then the message is shown and the import state is reset.
 */
package com.example.aitalknotes

import kotlinx.coroutines.flow.FlowCollector

internal class FileImportResultCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<FileImportResult?> {
    override suspend fun emit(value: FileImportResult?) {
        // With zero log ids, neither branch runs, but the message, the selectedImport reset and
        // the hub clear still happen.
        if (value != null) {
            when {
                // One log: the selection is cleared, and its detail screen opens on top of the
                // Logs root.
                value.logIds.size == 1 -> {
                    viewModel.clearSelection()
                    viewModel.lastViewedLogId.value = value.logIds.first()
                    viewModel.navRoot(Screen.Logs)
                    viewModel.navTo(Screen.Detail(value.logIds.first()))
                }
                // Two or more logs: exactly those logs are selected, and the last id becomes the
                // last viewed log.
                value.logIds.size >= 2 -> {
                    viewModel.selectOnly(value.logIds)
                    viewModel.lastViewedLogId.value = value.logIds.last()
                    viewModel.navRoot(Screen.Logs)
                }
            }
            viewModel.userMessage.value = value.message
            viewModel.selectedImport.value = null
            // Clearing the hub result after copying keeps the same result from being handled
            // again.
            FileImportHub.clearResult()
        }
    }
}
