/*
 * Hilt-injected view model that passes ChatApi, ChatRepository, the "parent_user" argument and a
 * logging callback to BaseUserDiscoveryViewModel. The callback maps level strings to LogCollector
 * methods and turns the boolean into a "Y"/"N" flag. Levels it does not know are dropped, and "d"
 * ignores the flag.
 */
package ru.selnenor.ui.chats

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import ru.selnenor.chat.core.api.ChatApi
import ru.selnenor.chat.core.repository.ChatRepository
import ru.selnenor.chat.core.viewmodel.BaseUserDiscoveryViewModel
import ru.selnenor.platform.core.logging.LogCollector

@HiltViewModel
class UserDiscoveryViewModel @Inject constructor(
    chatApi: ChatApi,
    chatRepository: ChatRepository,
    log: LogCollector,
) : BaseUserDiscoveryViewModel(
    chatApi = chatApi,
    chatRepository = chatRepository,
    "parent_user",
    onLog = { level, message, useLogCollector ->
        val flag = if (useLogCollector) "Y" else "N"
        when (level) {
            "i" -> log.i(TAG, message, flag)
            "iNow" -> log.iNow(TAG, message, flag)
            "w" -> log.w(TAG, message, flag)
            "e" -> log.e(TAG, message, flag)
            "d" -> log.d(TAG, message)
        }
    },
) {
    init {
        // Logs creation right away and sends it to the server, using the same tag as the callback.
        log.iNow(
            TAG,
            "event=user_discovery_vm_init build_marker=2026-06-12-p42-discovery-shared",
            sendToServer = "Y",
        )
    }

    companion object {
        private const val TAG = "UserDiscoveryVM"
    }
}
