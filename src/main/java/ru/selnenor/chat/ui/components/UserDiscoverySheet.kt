/*
 * Shows a modal bottom sheet for finding users and opening a chat with one of them.
 * UserDiscoverySheet takes the discovery UI state and callbacks and passes them to
 * UserDiscoverySheetBody inside the locale popup providers. It also watches state.navigateToRoomId
 * so that it opens the resolved chat once. UserDiscoveryCard draws one found user with a role
 * badge from roleLabelFor and a spinner while that user's chat is opening. userDiscoveryNoticeText
 * turns a notice into display text.
 */
package ru.selnenor.chat.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.chat.core.model.PublicUser
import ru.selnenor.chat.core.viewmodel.UserDiscoveryNotice
import ru.selnenor.chat.core.viewmodel.UserDiscoveryUiState
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.UserDiscoveryColors
import ru.selnenor.chat.ui.util.localePopupProviders

/**
 * Entry point of the sheet: queries, searches and clicks go out through the callbacks, and all
 * data comes in through state. onOpenChat, searchExtras and userCardFooter are optional hooks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserDiscoverySheet(
    state: UserDiscoveryUiState,
    colors: UserDiscoveryColors,
    onQueryChanged: (String) -> Unit,
    onSearch: () -> Unit,
    onDismiss: () -> Unit,
    onUserClick: ((PublicUser) -> Unit)? = null,
    onNavigateConsumed: () -> Unit = {},
    onOpenChat: ((roomId: String, roomTitle: String) -> Unit)? = null,
    subtitle: String = stringResource(R.string.chat_discovery_subtitle),
    searchExtras: (@Composable ColumnScope.() -> Unit)? = null,
    userCardFooter: (@Composable ColumnScope.(PublicUser) -> Unit)? = null,
) {
    // skipPartiallyExpanded = true makes the sheet open fully expanded, with no half-height
    // resting state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Read during composition because stringResource is composable and cannot be called inside the
    // LaunchedEffect coroutine below.
    val fallbackRoomTitle = stringResource(R.string.chat_default_room_title)

    // Opens the resolved room once, then closes the sheet.
    LaunchedEffect(state.navigateToRoomId) {
        // The effect is keyed on navigateToRoomId, so it runs when that value changes and on first
        // composition. A null id, the usual resting value, does nothing.
        val roomId = state.navigateToRoomId ?: return@LaunchedEffect
        // A null room title falls back to the localized default room title.
        val title = state.navigateToRoomTitle ?: fallbackRoomTitle
        // Reports the navigation as handled before acting on it. A LaunchedEffect reruns on
        // entering composition, so an id left set would otherwise trigger navigation again when
        // the sheet is shown again.
        onNavigateConsumed()
        // When no onOpenChat is given, the sheet still closes but no chat is opened.
        onOpenChat?.invoke(roomId, title)
        onDismiss()
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colors.sheetBg,
    ) {
        // The array of providers from localePopupProviders is spread into individual arguments, so
        // the whole sheet body sees them.
        CompositionLocalProvider(*localePopupProviders()) {
            // The trailing () invokes the value that UserDiscoverySheetBody returns.
            UserDiscoverySheetBody(
                state = state,
                colors = colors,
                onQueryChanged = onQueryChanged,
                onSearch = onSearch,
                onDismiss = onDismiss,
                subtitle = subtitle,
                onUserClick = onUserClick,
                userCardFooter = userCardFooter,
                searchExtras = searchExtras,
            )()
        }
    }
}

/**
 * serverMessage wins whenever it is non-null, even if empty. Only a null message falls back to the
 * generic localized failure text.
 */
@Composable
private fun userDiscoveryNoticeText(notice: UserDiscoveryNotice): String =
    when (notice) {
        is UserDiscoveryNotice.OpenChatFailed ->
            notice.serverMessage ?: stringResource(R.string.chat_discovery_open_chat_failed)
    }

@Composable
internal fun UserDiscoveryCard(
    user: PublicUser,
    colors: UserDiscoveryColors,
    isOpening: Boolean,
    onClick: (() -> Unit)?,
    footer: (@Composable ColumnScope.(PublicUser) -> Unit)?,
) {
    // The Context is captured here because roleLabelFor is a plain function that reads strings
    // through Context.getString.
    val context = LocalContext.current
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (onClick != null) {
                    // Clicks are disabled while isOpening is true, so the user cannot start
                    // opening the same chat again while a request is running.
                    Modifier.clickable(enabled = !isOpening, onClick = onClick)
                } else {
                    // With no onClick, the card gets no clickable modifier at all, so it shows no
                    // ripple and gets no click semantics.
                    Modifier
                },
            ),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = colors.cardBg),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .background(colors.accent.copy(alpha = 0.15f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.PersonSearch,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = colors.accent,
                    )
                }
                Spacer(Modifier.size(12.dp))
                // weight(1f) gives the name column the leftover row width, which keeps the role
                // badge and spinner at the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    // An empty displayName falls back to the handle. For example, displayName ""
                    // with username "user1" shows "@user1" on both lines.
                    Text(
                        text = user.displayName.ifEmpty { "@${user.username}" },
                        color = colors.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = "@${user.username}",
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = colors.accent.copy(alpha = 0.12f),
                ) {
                    Text(
                        text = roleLabelFor(user.role, context),
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        color = colors.accent,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                if (isOpening) {
                    Spacer(Modifier.size(8.dp))
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = colors.accent,
                        strokeWidth = 2.dp,
                    )
                }
            }
            if (footer != null) {
                footer(user)
            }
        }
    }
}

/**
 * Maps the role string "child", "parent" or "bot" to its label. Any other value, including an
 * empty string, gets the generic user label.
 */
fun roleLabelFor(role: String, context: Context): String =
    when (role) {
        "child" -> context.getString(R.string.chat_role_child)
        "parent" -> context.getString(R.string.chat_role_parent)
        "bot" -> context.getString(R.string.chat_member_bot)
        else -> context.getString(R.string.chat_role_user)
    }
