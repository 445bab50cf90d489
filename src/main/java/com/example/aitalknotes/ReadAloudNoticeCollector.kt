/*
 * Moves each non-null read-aloud notice into the view model's readAloud notice, then clears the
 * notice held in ReadAloudHub.
 */
package com.example.aitalknotes

import kotlinx.coroutines.flow.FlowCollector

internal class ReadAloudNoticeCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) {
            viewModel.readAloud.notice.value = value
            ReadAloudHub.clearNotice()
        }
    }
}
