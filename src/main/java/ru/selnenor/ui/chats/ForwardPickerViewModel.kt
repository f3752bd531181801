/*
 * Adapts the shared forward-picker logic to this app's services. It passes in the chat repository,
 * a user-id lookup that reads the first value from the token manager's flow, and a log sink. The
 * sink routes level strings to the log collector as "Y"/"N" crash flags, drops the flag for "d"
 * and ignores unknown levels.
 */
package ru.selnenor.ui.chats

import javax.inject.Inject
import kotlinx.coroutines.flow.first
import ru.selnenor.chat.core.repository.ChatRepository
import ru.selnenor.chat.core.viewmodel.BaseForwardPickerViewModel
import ru.selnenor.data.TokenManager
import ru.selnenor.platform.core.logging.LogCollector

/**
 * Экран выбора чата/диалога для пересылки сообщения.
 * Логика живёт в BaseForwardPickerViewModel.
 */
class ForwardPickerViewModel @Inject constructor(
    chatRepository: ru.selnenor.chat.core.repository.ChatRepository,
    tokenManager: TokenManager,
    log: LogCollector,
) : BaseForwardPickerViewModel(
    chatRepository = chatRepository,
    getMyUserId = { tokenManager.userId.first() },
    logSink = { level, msg, crash ->
        val crashStr: String = if (crash) "Y" else "N"
        when (level) {
            "d" -> log.d(TAG, msg)
            "i" -> log.i(TAG, msg, crashStr)
            "w" -> log.w(TAG, msg, crashStr)
            "e" -> log.e(TAG, msg, crashStr)
            "iNow" -> log.iNow(TAG, msg, crashStr)
        }
    },
) {
    // TAG is shared by the log sink and the init event, so all entries from this view model carry
    // one tag.
    companion object {
        private const val TAG = "ForwardPickerVM"
    }

    // Runs after the base class constructor, logging one iNow init event with crash flag "Y".
    init {
        log.iNow(
            TAG,
            "event=forward_picker_vm_init build_marker=2026-06-13-p44-forward-shared",
            "Y",
        )
    }
}
