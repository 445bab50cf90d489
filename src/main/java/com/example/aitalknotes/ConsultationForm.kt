/*
 * Defaults: empty role and purpose ids, answer-only style, OpenAI send method.
 */
package com.example.aitalknotes

data class ConsultationForm(
    val roleId: String = "",
    val purposeId: String = "",
    val responseStyle: ResponseStyle = ResponseStyle.AnswerOnly,
    val extraQuestion: String = "",
    val sendMethod: SendMethod = SendMethod.OpenAi,
)
