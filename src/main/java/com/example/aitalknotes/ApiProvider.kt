/*
 * Lists the supported AI services, each with the label shown to users.
 */
package com.example.aitalknotes

enum class ApiProvider(val label: String) {
    OpenAI("OpenAI"),
    Gemini("Gemini")
}
