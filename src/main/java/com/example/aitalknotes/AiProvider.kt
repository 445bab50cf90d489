/*
 * Defines how a prompt is sent with a model and key and comes back as reply text.
 */
package com.example.aitalknotes

interface AiProvider {
    val name: String
    /**
     * Token usage goes to onUsage, which does nothing unless a caller passes one.
     */
    suspend fun send(prompt: String, model: String, apiKey: String, onUsage: (TokenUsage) -> Unit = {}): String
}
