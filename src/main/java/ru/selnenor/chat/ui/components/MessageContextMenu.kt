/*
 * Defines a message context menu that opens as a full-width dialog, plus the pieces it and the
 * delete dialog are built from: a fixed reaction emoji list, an animated emoji panel, square emoji
 * buttons and icon-and-label menu rows. Each dialog entry point returns at once when not visible.
 * Otherwise it reads locale popup providers in the caller's composition and hands them into the
 * dialog content. Dismissal by back press or an outside tap goes to the caller's onDismiss. The
 * menu also fires a long-press haptic each time it opens.
 */
package ru.selnenor.chat.ui.components

import android.view.HapticFeedbackConstants
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.util.localePopupProviders

/**
 * Набор эмодзи-реакций (фиксированный порядок показа).
 */
internal val EMOJI_REACTIONS = listOf(
    "👍", "❤️", "🔥", "🥰", "👏", "😁", "🤔", "🤯",
    "😱", "🎉", "🤩", "😢", "🙏", "👌", "🤣", "💯",
    "⚡", "🏆", "💔", "🤝", "🤗", "😎", "🦄", "🍾",
    "😈", "🤬", "🤮", "🥱", "💩", "👎",
)

/**
 * Returns the EMOJI_REACTIONS list itself, in its fixed display order, rather than building a new
 * list.
 */
fun allReactionEmojisPublic(): List<String> = EMOJI_REACTIONS

/**
 * Every optional handler defaults to null and both flags default to false. All arguments are
 * forwarded unchanged to LocalizedContextMenu, which decides which actions and reactions are
 * shown.
 */
@Composable
fun ChatMessageContextMenu(
    visible: Boolean,
    message: Message,
    currentUserId: String,
    colors: ChatUiColors,
    onDismiss: () -> Unit,
    onAddReaction: (String) -> Unit,
    onReply: () -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
    onForward: (() -> Unit)? = null,
    onSelect: (() -> Unit)? = null,
    onRetry: (() -> Unit)? = null,
    onEdit: (() -> Unit)? = null,
    onDeleteAlbum: (() -> Unit)? = null,
    onPin: (() -> Unit)? = null,
    onUnpin: (() -> Unit)? = null,
    isPinned: Boolean = false,
    onTranslate: (() -> Unit)? = null,
    isTranslated: Boolean = false,
    onHideTranslation: (() -> Unit)? = null,
    allowedReactions: List<String>? = null,
    recentReactions: List<String> = emptyList(),
) {
    // This returns before any composable call. A hidden menu therefore holds no effect or dialog
    // in composition, and each new opening starts with fresh state.
    if (!visible) return

    val view = LocalView.current

    // The providers are read here, outside Dialog, and passed to the content explicitly as
    // localeProviders.
    val popupProviders = localePopupProviders()

    // Because of the early return, this effect enters composition only while visible is true. It
    // launches once per opening, so one haptic fires on each open rather than on every
    // recomposition.
    LaunchedEffect(visible) {
        if (visible) {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        }
    }

    // Back press and an outside tap both call onDismiss. Setting usePlatformDefaultWidth to false
    // lets the content choose its own width instead of the platform dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false,
        ),
    ) {
        LocalizedContextMenu(
            localeProviders = popupProviders,
            onDismiss = onDismiss,
            recentReactions = recentReactions,
            allowedReactions = allowedReactions,
            message = message,
            colors = colors,
            onAddReaction = onAddReaction,
            onRetry = onRetry,
            onCopy = onCopy,
            onDelete = onDelete,
            onReply = onReply,
            onForward = onForward,
            currentUserId = currentUserId,
            onEdit = onEdit,
            onTranslate = onTranslate,
            onHideTranslation = onHideTranslation,
            isTranslated = isTranslated,
            isPinned = isPinned,
            onPin = onPin,
            onUnpin = onUnpin,
            onSelect = onSelect,
            onDeleteAlbum = onDeleteAlbum,
        )
    }
}

/**
 * visible is fixed to true, so the enter transition plays when the panel first enters composition.
 * It slides down from one full panel height above (offset -height) and fades in over 200 ms.
 */
@Composable
internal fun EmojiReactionsPanel(
    colors: ChatUiColors,
    emojis: List<String>,
    onEmojiSelected: (String) -> Unit,
) {
    AnimatedVisibility(
        visible = true,
        enter = slideInVertically(
            animationSpec = tween(200),
            initialOffsetY = { -it },
        ) + fadeIn(animationSpec = tween(200)),
        exit = slideOutVertically(
            animationSpec = tween(150),
            targetOffsetY = { -it },
        ) + fadeOut(animationSpec = tween(150)),
    ) {
        // The clip and the shape use the same 12dp radius, so the content is cut to the drawn
        // rounded outline.
        Surface(
            modifier = Modifier.clip(RoundedCornerShape(12.dp)),
            shape = RoundedCornerShape(12.dp),
            color = colors.surfaceVariant,
        ) {
            EmojiReactionsPanelContent(emojis, colors, onEmojiSelected)
        }
    }
}

/**
 * Shows a 44dp rounded square with no click indication on a background at 80% of the surface
 * color's opacity. A 28sp glyph is centred inside 4dp padding.
 */
@Composable
internal fun EmojiButton(
    emoji: String,
    colors: ChatUiColors,
    onClick: () -> Unit,
) {
    // It is remembered so the same interaction source survives recomposition of the button.
    val interactionSource = remember { MutableInteractionSource() }

    Surface(
        modifier = Modifier
            .size(44.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = { onClick() },
            ),
        shape = RoundedCornerShape(8.dp),
        color = colors.surface.copy(alpha = 0.8f),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(4.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = emoji,
                fontSize = 28.sp,
            )
        }
    }
}

/**
 * A non-null color replaces the default colors.primary tint for both the icon and the text. For
 * example, passing a red color makes the whole row red.
 */
@Composable
internal fun ContextMenuRow(
    label: String,
    icon: ImageVector,
    colors: ChatUiColors,
    onClick: () -> Unit,
    color: Color? = null,
) {
    val tint = color ?: colors.primary
    // 48dp — только минимальная высота, строка может расти по тексту.
    Row(
        modifier = Modifier
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { onClick() },
            )
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label doubles as the icon's content description.
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(20.dp),
            tint = tint,
        )
        Text(
            text = label,
            color = tint,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * The choice between deleting for everyone and only for the current user is kept as state here and
 * handed to ChatDeleteMessageDialogContent together with both delete callbacks.
 */
@Composable
fun ChatDeleteMessageDialog(
    visible: Boolean,
    colors: ChatUiColors,
    onDismiss: () -> Unit,
    onDeleteForMe: () -> Unit,
    onDeleteForAll: () -> Unit,
) {
    if (!visible) return

    // The state starts at false on every opening, because the early return removes it from
    // composition while the dialog is hidden.
    val deleteForAllState = remember { mutableStateOf(false) }

    val popupProviders = localePopupProviders()

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The providers are spread into a CompositionLocalProvider around the content, rather than
        // being passed as a parameter as the context menu does.
        CompositionLocalProvider(*popupProviders) {
            ChatDeleteMessageDialogContent(
                onDismiss = onDismiss,
                colors = colors,
                onDeleteForMe = onDeleteForMe,
                onDeleteForAll = onDeleteForAll,
                deleteForAll = deleteForAllState,
            )
        }
    }
}
