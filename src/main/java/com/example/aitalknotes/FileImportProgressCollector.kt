/*
 * Mirrors each emitted import progress, including null, into the view model's fileImportProgress
 * state without further checks.
 */
package com.example.aitalknotes

import kotlinx.coroutines.flow.FlowCollector

internal class FileImportProgressCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<FileImportProgress?> {
    override suspend fun emit(value: FileImportProgress?) {
        viewModel.fileImportProgress.value = value
    }
}
