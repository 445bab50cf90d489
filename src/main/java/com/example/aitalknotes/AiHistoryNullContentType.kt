package com.example.aitalknotes

/** Default `contentType` for the AI history list: every item gets a null content type. */
object AiHistoryNullContentType : (Any?) -> Any? {
    /**
     * One shared type lets Compose reuse any item's composition for another.
     */
    override fun invoke(item: Any?): Any? = null
}
