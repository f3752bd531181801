package ru.selnenor.data.sync

import javax.inject.Inject
import javax.inject.Singleton

import ru.selnenor.chat.core.sync.ChatBaseUrlProvider
import ru.selnenor.data.BackendUrlSetting

/**
 * Public REST base URL for the parent app's chat.
 */
@Singleton
class ParentChatBaseUrlProvider @Inject constructor() : ChatBaseUrlProvider {
    /**
     * The trailing slash keeps relative paths resolving under the root. [BackendUrlSetting] may
     * point it at another server.
     */
    override fun baseUrl(): String = BackendUrlSetting.resolve("https://api.messenger.example/")
}
