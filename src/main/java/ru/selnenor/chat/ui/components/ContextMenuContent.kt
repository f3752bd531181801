/*
 * Draws the message context menu as a dimmed full-window box that dismisses on tap, with a centred
 * column holding an optional emoji layer, a 10 dp spacer and the actions layer. The reaction list
 * comes from recent reactions merged into EMOJI_REACTIONS and is then narrowed by the allowed
 * list. The failed-status check is made once: it hides the reactions and is also handed to the
 * actions layer. The scrim, the emoji layer and the actions layer all share the same onDismiss
 * callback.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Full-window body of the message context menu: a dimmed backdrop that dismisses on tap, with the
 * reaction row above the action list in a centred column. A null callback removes its action.
 */
@Composable
internal fun ContextMenuContent(
    onDismiss: () -> Unit,
    recentReactions: List<String>,
    allowedReactions: List<String>?,
    message: Message,
    colors: ChatUiColors,
    onAddReaction: (String) -> Unit,
    onRetry: (() -> Unit)?,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
    onReply: () -> Unit,
    onForward: (() -> Unit)?,
    currentUserId: String,
    onEdit: (() -> Unit)?,
    onTranslate: (() -> Unit)?,
    onHideTranslation: (() -> Unit)?,
    isTranslated: Boolean,
    isPinned: Boolean,
    onPin: (() -> Unit)?,
    onUnpin: (() -> Unit)?,
    onSelect: (() -> Unit)?,
    onDeleteAlbum: (() -> Unit)?,
) {
    // The interaction source is remembered so the backdrop's clickable keeps the same source
    // across recompositions; with indication set to null, a tap on the backdrop shows no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // The click lambda below is remembered with onDismiss as its key, so it is rebuilt only when a
    // different dismiss callback arrives.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.32f))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = remember(onDismiss) { { onDismiss() } },
            ),
    ) {
        // The column is centred in the window, and its horizontal padding keeps 16 dp between the
        // menu and the window's sides.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Recent reactions first, then the remaining defaults; an allowed list narrows the
            // result.
            var orderedReactions: List<String> =
                if (recentReactions.isEmpty()) {
                    // With no recent reactions, the default list is used unchanged.
                    EMOJI_REACTIONS
                } else {
                    // Recent reactions that are not defaults are dropped, and the recent order is
                    // kept; for example, recent ["b", "x", "a"] with defaults ["a", "b", "c"]
                    // gives favorites ["b", "a"] and a result of ["b", "a", "c"].
                    val favorites = recentReactions.filter { EMOJI_REACTIONS.contains(it) }
                    // The set lets the defaults be checked against the favorites without scanning
                    // the list for each one.
                    val favoriteSet = favorites.toSet()
                    favorites + EMOJI_REACTIONS.filter { !favoriteSet.contains(it) }
                }
            if (allowedReactions != null) {
                orderedReactions =
                    if (allowedReactions.isEmpty()) {
                        // An empty allowed list removes every reaction, while a null list keeps
                        // them all.
                        emptyList()
                    } else {
                        // Filtering keeps the order built above; for example, allowed ["c", "a"]
                        // applied to ["b", "a", "c"] yields ["a", "c"].
                        orderedReactions.filter { allowedReactions.contains(it) }
                    }
            }
            // Only the exact status string "failed" counts as failed.
            val isFailedStatus = message.status == "failed"
            // Reactions are offered only when at least one survives the filtering and the message
            // has not failed to send. The failed flag is also handed to the action list.
            val showReactions = orderedReactions.isNotEmpty() && !isFailedStatus
            if (showReactions) {
                // The reactions grow and fade in over 200 ms, and shrink and fade out over 150 ms.
                AnimatedVisibility(
                    visible = true,
                    enter = scaleIn(animationSpec = tween(durationMillis = 200)) +
                        fadeIn(animationSpec = tween(durationMillis = 200)),
                    exit = scaleOut(animationSpec = tween(durationMillis = 150)) +
                        fadeOut(animationSpec = tween(durationMillis = 150)),
                ) {
                    ChatMessageContextMenuEmojiLayer(colors, orderedReactions, onAddReaction, onDismiss)
                }
            }
            // The spacer is placed even when reactions are hidden, so the actions always have 10
            // dp above them inside the column.
            Spacer(Modifier.height(10.dp))
            // The actions start half their own height below their final place, so a 400 px list
            // begins 200 px lower, and leave the same way.
            AnimatedVisibility(
                visible = true,
                enter = slideInVertically(tween(durationMillis = 200)) { fullHeight -> fullHeight / 2 } +
                    fadeIn(animationSpec = tween(durationMillis = 200)),
                exit = slideOutVertically(tween(durationMillis = 150)) { fullHeight -> fullHeight / 2 } +
                    fadeOut(animationSpec = tween(durationMillis = 150)),
            ) {
                // Arguments are passed by position, so their order must match the layer's
                // parameter list. onCopy, onDelete and onReply share the type () -> Unit, so
                // swapping them would still compile.
                ChatMessageContextMenuActionsLayer(
                    colors,
                    isFailedStatus,
                    onRetry,
                    message,
                    onDismiss,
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
            }
        }
    }
}
