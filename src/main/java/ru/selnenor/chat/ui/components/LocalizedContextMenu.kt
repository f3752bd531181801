package ru.selnenor.chat.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.CompositionLocalKt
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.internal.ComposableLambdaKt
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.ui.theme.ChatUiColors

internal class LocalizedContextMenu(
    private val localeProviders: Array<ProvidedValue<*>>,
    private val onDismiss: () -> Unit,
    private val recentReactions: List<String>,
    private val allowedReactions: List<String>?,
    private val message: Message,
    private val colors: ChatUiColors,
    private val onAddReaction: (String) -> Unit,
    private val onRetry: () -> Unit,
    private val onCopy: () -> Unit,
    private val onDelete: () -> Unit,
    private val onReply: () -> Unit,
    private val onForward: () -> Unit,
    private val currentUserId: String,
    private val onEdit: () -> Unit,
    private val onTranslate: () -> Unit,
    private val onHideTranslation: () -> Unit,
    private val isTranslated: Boolean,
    private val isPinned: Boolean,
    private val onPin: () -> Unit,
    private val onUnpin: () -> Unit,
    private val onSelect: () -> Unit,
    private val onDeleteAlbum: () -> Unit,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        ComposerKt.sourceInformation(composer, "C177@8071L14778,177@8028L14821:MessageContextMenu.kt#8h7ido")
        // Skipped as a whole when the caller reports no change and the composer allows it.
        if (changed and 0x3 == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                2029276834,
                changed,
                -1,
                "ru.selnenor.chat.ui.components.ChatMessageContextMenu.<anonymous> (MessageContextMenu.kt:177)",
            )
        }
        // The provider array is copied so the values passed on are not affected if localeProviders
        // is changed after this call.
        val providers = localeProviders.copyOf()
        // A fresh ContextMenuContent is built on each run. The remembered composable lambda keeps
        // one identity and switches to this instance, so the latest callbacks and flags are used.
        val content =
            ContextMenuContent(
                onDismiss,
                recentReactions,
                allowedReactions,
                message,
                colors,
                onAddReaction,
                onRetry,
                onCopy,
                onDelete,
                onReply,
                onForward,
                currentUserId,
                onEdit,
                onTranslate,
                onHideTranslation,
                isTranslated,
                isPinned,
                onPin,
                onUnpin,
                onSelect,
                onDeleteAlbum,
            )
        // Everything composed inside ContextMenuContent sees the locale values supplied here, so
        // text resolved there follows them rather than the outer values.
        CompositionLocalKt.CompositionLocalProvider(
            providers,
            ComposableLambdaKt.rememberComposableLambda(-1849072798, true, content, composer, 54),
            composer,
            ProvidedValue.`$stable` or 0x30,
        )
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
