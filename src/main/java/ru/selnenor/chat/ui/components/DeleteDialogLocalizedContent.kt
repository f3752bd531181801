package ru.selnenor.chat.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidedValue
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Содержимое диалога удаления: CompositionLocalProvider с переданными провайдерами локали
 * вокруг DeleteDialogBody. Исходная верстка была в `ChatRoomDialogs.kt` (строка 297).
 *
 * Providers are spread as given. An empty array adds none, and the body then sees the
 * surrounding locals unchanged.
 */
@Composable
internal fun DeleteDialogLocalizedContent(
    localeProviders: Array<out ProvidedValue<*>>,
    canDeleteForAll: Boolean,
    deleteForAllChecked: MutableState<Boolean>,
    containsForeignMessages: Boolean,
    colors: ChatUiColors,
    roomType: String,
    otherMemberName: String,
) {
    CompositionLocalProvider(*localeProviders) {
        DeleteDialogBody(
            canDeleteForAll = canDeleteForAll,
            deleteForAllChecked = deleteForAllChecked,
            containsForeignMessages = containsForeignMessages,
            colors = colors,
            roomType = roomType,
            otherMemberName = otherMemberName,
        )
    }
}
