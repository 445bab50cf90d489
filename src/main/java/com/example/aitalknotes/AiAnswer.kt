/*
 * Holds one AI reply's text along with its target time, purpose and response style.
 */
package com.example.aitalknotes

data class AiAnswer(
    val targetTime: String,
    val purpose: String,
    val responseStyle: String,
    val body: String
)
