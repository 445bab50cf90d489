/*
 * Forwards every emitted playback state, unfiltered, to the view model's audioPlayback holder
 * through its applyState method.
 */
package com.example.aitalknotes

import kotlinx.coroutines.flow.FlowCollector

internal class AudioPlaybackCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<AudioPlaybackState> {
    override suspend fun emit(value: AudioPlaybackState) {
        viewModel.audioPlayback.applyState(value)
    }
}
