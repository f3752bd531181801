package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.sync.ChatSyncManager

/**
 * Collector для reset events от ChatSyncManager.
 *
 * При поступлении ResetEvent — принудительно вызываем `loadData()` для полного
 * refresh UI state.
 */
internal suspend fun BaseChatsViewModel.collectResetEvents(syncManager: ChatSyncManager) {
    val viewModel = this
    syncManager.resetEvents.collect { resetEvent ->
        viewModel.logBase("iNow",
            "event=chat_list_sync_reset cause=${resetEvent.cause ?: ""} new_baseline_seq=${resetEvent.newBaselineSeq}")
        // Every reset event triggers a full reload, even if several arrive in a row.
        viewModel.loadData()
    }
}
