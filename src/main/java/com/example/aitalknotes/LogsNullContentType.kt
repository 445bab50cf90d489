package com.example.aitalknotes

/** Default `contentType` for the logs list: every item gets a null content type. */
object LogsNullContentType : (Any) -> Any? {
    /**
     * One shared type lets any row's composition be reused for another.
     */
    override fun invoke(item: Any): Any? = null
}
