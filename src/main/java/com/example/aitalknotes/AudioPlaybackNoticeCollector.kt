/*
 * Moves each non-null playback notice into the view model's audioPlayback notice, then clears the
 * notice held in AudioPlaybackHub.
 */
package com.example.aitalknotes

import kotlinx.coroutines.flow.FlowCollector

internal class AudioPlaybackNoticeCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // A null emission changes nothing, so the notice already shown stays in place.
        if (value != null) {
            viewModel.audioPlayback.notice.value = value
            AudioPlaybackHub.clearNotice()
        }
    }
}
