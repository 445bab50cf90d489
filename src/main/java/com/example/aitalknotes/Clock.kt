package com.example.aitalknotes

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Clock {
    /** 今日の日付キー（yyyy-MM-dd）。 */
    fun today(): String = formatDay(System.currentTimeMillis())
}

fun formatDay(millis: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(millis))

fun formatTime(millis: Long): String = SimpleDateFormat("HH:mm", Locale.US).format(Date(millis))

fun formatMonth(millis: Long): String = SimpleDateFormat("yyyy-MM", Locale.US).format(Date(millis))
