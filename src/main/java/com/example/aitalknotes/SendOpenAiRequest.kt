/*
 * Sends the current prompt preview, with model and key, through the provider's client, returns its
 * reply text and stores any reported token usage in capturedUsage.
 */
package com.example.aitalknotes

import kotlin.jvm.internal.Ref

internal suspend fun sendOpenAiRequest(
    viewModel: AppViewModel,
    provider: ApiProvider,
    aiModel: String,
    key: String,
    capturedUsage: Ref.ObjectRef<TokenUsage?>,
): String = viewModel.aiProvider(provider).send(viewModel.promptPreview.value, aiModel, key) { capturedUsage.element = it }
