/*
 * Builds a suspend callback that forwards chatId, show and syncTs, in that order, to
 * chatRepository.onWsReadReceiptVisibility.
 */
package ru.selnenor.di

import ru.selnenor.chat.core.runtime.ChatCoreRuntime

internal fun readReceiptVisibilityChangedCallback(runtime: ChatCoreRuntime): suspend (String, Boolean, Long) -> Unit =
    { chatId, show, syncTs -> runtime.chatRepository.onWsReadReceiptVisibility(chatId, show, syncTs) }
