/*
 * Maps a logs list index to the content type of its item.
 */
package com.example.aitalknotes

class LogsItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
