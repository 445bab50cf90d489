/*
 * Maps a logs list index to the key of its item.
 */
package com.example.aitalknotes

class LogsItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
