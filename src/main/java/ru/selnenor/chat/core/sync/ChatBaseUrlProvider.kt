package ru.selnenor.chat.core.sync

/** Current backend base URL. */
fun interface ChatBaseUrlProvider {
    /**
     * A function rather than a value, so each call returns the current URL.
     */
    fun baseUrl(): String
}
