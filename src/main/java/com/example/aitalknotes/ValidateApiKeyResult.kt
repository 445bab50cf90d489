/*
 * Checks a key with the Gemini validator for Gemini and with the OpenAI validator for every other
 * provider.
 */
package com.example.aitalknotes

internal fun validateApiKeyResult(provider: ApiProvider, key: String): Result<Unit> =
    if (provider == ApiProvider.Gemini) GeminiKeyValidator.validate(key) else OpenAiKeyValidator.validate(key)
