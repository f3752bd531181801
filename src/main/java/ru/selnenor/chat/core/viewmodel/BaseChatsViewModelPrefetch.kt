package ru.selnenor.chat.core.viewmodel

// Prefetch первой страницы сообщений для переданных комнат. Успешным считается запрос,
// вернувший успешный Result; исключения и неуспешные Result считаются как fail.
internal suspend fun BaseChatsViewModel.prefetchTopChats(rooms: List<String>, source: String) {
    val startedAt = System.currentTimeMillis()
    var ok = 0
    var fail = 0
    for (id in rooms) {
        // Rooms are fetched one after another, so the logged ms is the sum of all requests. An
        // empty list logs zero counts.
        val result = runCatching { chatRepository.getMessages(id) }
        if (result.getOrNull()?.isSuccess == true) ok++ else fail++
    }
    logBase("iNow", "event=chats_prefetch_done vm=$vmId source=$source rooms=${rooms.size} ok=$ok fail=$fail ms=${System.currentTimeMillis() - startedAt}")
}
