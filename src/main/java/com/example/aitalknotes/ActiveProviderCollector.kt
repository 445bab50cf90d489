/*
 * Copies each emitted API provider into the view model's activeProvider state, so it holds the
 * latest emission.
 */
package com.example.aitalknotes

import kotlinx.coroutines.flow.FlowCollector

internal class ActiveProviderCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<ApiProvider> {
    override suspend fun emit(value: ApiProvider) {
        viewModel.activeProvider.value = value
    }
}
