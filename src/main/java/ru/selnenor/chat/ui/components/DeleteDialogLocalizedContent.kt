package ru.selnenor.chat.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.internal.rememberComposableLambda
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Содержимое диалога удаления: CompositionLocalProvider с переданными провайдерами локали
 * вокруг DeleteDialogBody. Исходная верстка была в `ChatRoomDialogs.kt` (строка 297).
 */
internal class DeleteDialogLocalizedContent(
    private val localeProviders: Array<out ProvidedValue<*>>,
    private val canDeleteForAll: Boolean,
    private val deleteForAllChecked: MutableState<Boolean>,
    private val containsForeignMessages: Boolean,
    private val colors: ChatUiColors,
    private val roomType: String,
    private val otherMemberName: String,
) : Function2<Composer, Int, Unit> {

    /**
     * Providers are spread as given. An empty array adds none, and the body then sees the
     * surrounding locals unchanged.
     */
    override fun invoke(composer: Composer, changed: Int) {
        androidx.compose.runtime.sourceInformation(composer, "C297@11435L1500,297@11392L1543:ChatRoomDialogs.kt#8h7ido")
        // On skip, the providers are not reapplied and the body keeps its last composition.
        if (changed and 3 == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventStart(-811215987, changed, -1, "ru.selnenor.chat.ui.components.ChatDeleteSelectedMessagesDialog.<anonymous> (ChatRoomDialogs.kt:297)")
        }
        // Тело диалога запоминается как composable-лямбда с ключом группы DeleteDialogBody.
        CompositionLocalProvider(
            *localeProviders,
            content = rememberComposableLambda(
                2118465229,
                true,
                DeleteDialogBody(
                    canDeleteForAll = canDeleteForAll,
                    deleteForAllChecked = deleteForAllChecked,
                    containsForeignMessages = containsForeignMessages,
                    colors = colors,
                    roomType = roomType,
                    otherMemberName = otherMemberName,
                ),
                composer,
                54,
            ) as (@Composable () -> Unit),
        ).also {
            // This closes the trace event only after the provider and the body have been composed.
            // It pairs with the start above, which is under the same check.
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        }
    }
}
