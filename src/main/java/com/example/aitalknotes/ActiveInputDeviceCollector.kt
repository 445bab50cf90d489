/*
 * Copies each emitted input device string into the view model's activeInputDevice state, replacing
 * the last one.
 */
package com.example.aitalknotes

import kotlinx.coroutines.flow.FlowCollector

internal class ActiveInputDeviceCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel.activeInputDevice.value = value
    }
}
