/*
 * Immutable snapshot of a timed reservation, with millisecond timestamps, a duration, a purpose
 * and the comments collected so far.
 */
package com.example.aitalknotes

data class ReservationState(
    val active: Boolean = false,
    val paused: Boolean = false,
    val startedAtMillis: Long = 0L,
    val endsAtMillis: Long = 0L,
    val durationMinutes: Int = 0,
    val purpose: String = "全文コメント",
    val latestComment: String = "",
    val comments: List<String> = emptyList()
)
