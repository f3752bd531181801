package ru.selnenor.data.sync

import javax.inject.Inject
import javax.inject.Singleton

import ru.selnenor.chat.core.sync.ChatBaseUrlProvider

/**
 * Public REST base URL for the parent app's chat.
 */
@Singleton
class ParentChatBaseUrlProvider @Inject constructor() : ChatBaseUrlProvider {
    /**
     * A constant; the trailing slash keeps relative paths resolving under the root.
     */
    override fun baseUrl(): String = "https://api.messenger.example/"
}
