package ru.selnenor.chat.ui.util

import coil.key.Keyer
import coil.request.Options

/**
 * Coil Keyer для chat media: strip `?params` from chat URLs
 * чтобы query-параметры не инвалидировали Coil cache.
 *
 * Для non-chat URLs возвращает null.
 */
internal class StableMediaUrlKeyer : Keyer<String> {
    override fun key(data: String, options: Options): String? {
        val isChat = data.contains("/chat/messages/") || data.contains("/chat/rooms/")
        if (!isChat) return null
        val q = data.indexOf('?')
        // q > 0 leaves a leading '?' alone. URLs that differ only in their query share one key,
        // e.g. a.jpg?t=1 and a.jpg?t=2.
        return if (q > 0) data.substring(0, q) else data
    }
}
