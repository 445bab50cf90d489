/*
 * Routes each non-blank notice either to the settings message or to the general user message, then
 * posts null to RecordingHub's notice.
 */
package com.example.aitalknotes

import kotlinx.coroutines.flow.FlowCollector

internal class UserMessageCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Null and blank strings are skipped entirely, which leaves both messages and the hub
        // notice as they were.
        if (!value.isNullOrBlank()) {
            // Notices mentioning a limit are shown as a settings message
            when {
                value.contains("上限") -> viewModel.settingsActionMessage.value = value
                else -> viewModel.userMessage.value = value
            }
            RecordingHub.postNotice(null)
        }
    }
}
