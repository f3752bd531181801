/*
 * Builds the chat info sheet's pieces: a header, a row of four actions, an add-members card and
 * one row per member. Every colour comes from the ChatUiColors passed in, and every click is
 * handed back to the caller through a callback. The only state kept here is each member row's
 * remembered menu-open flag: a long press sets it and a menu item or dismissal clears it. Which
 * subtitle, mute icon, member status and role label appear is chosen from plain inputs:
 * ChatMuteState, the direct and saved-notes flags, and each ChatMember's role and bot flag.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.NotificationsPaused
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.chat.core.model.ChatMember
import ru.selnenor.chat.core.model.ChatMuteState
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.util.formatMuteRemaining
import ru.selnenor.chat.ui.util.localePopupProviders

/**
 * Lays out a centred column of avatar, title, an optional status line and an optional description;
 * the spacers live inside the conditional blocks, so a hidden part leaves no gap behind.
 */
@Composable
fun ChatInfoHeader(
    chatTitle: String,
    isDirect: Boolean,
    isOnline: Boolean,
    memberCount: Int,
    hideSubtitle: Boolean,
    colors: ChatUiColors,
    modifier: Modifier = Modifier,
    avatarUrl: String? = null,
    description: String? = null,
    isSavedNotes: Boolean = false
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 16.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Saved notes are never drawn as a group even when isDirect is false, and isSaved is
        // passed separately so RoomAvatar can tell the two non-group cases apart.
        val isGroupAvatar = !isDirect && !isSavedNotes
        // Both avatar colours are primary at reduced alpha, 0.45 for color1 and 0.25 for color2,
        // so they follow the theme's primary colour automatically.
        val avatarBorder = colors.primary.copy(alpha = 0.45f)
        val avatarRing = colors.primary.copy(alpha = 0.25f)

        RoomAvatar(
            fallbackTitle = chatTitle,
            avatarUrl = avatarUrl,
            isGroup = isGroupAvatar,
            size = 96.dp,
            color1 = avatarBorder,
            color2 = avatarRing,
            contentColor = colors.primary, iconTint = colors.primary,
            isSaved = isSavedNotes
        )

        Spacer(modifier = Modifier.height(12.dp))

        Text(
            text = chatTitle, color = colors.textPrimary, fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )

        // hideSubtitle drops the 4dp spacer along with the status text, so the title then sits
        // directly above the description block.
        if (!hideSubtitle) {
            Spacer(modifier = Modifier.height(4.dp))
            // Branch order matters: saved notes are tested before isDirect, so a saved-notes chat
            // never shows online or offline. For groups, memberCount is passed twice, once to pick
            // the plural form and once as the format argument, so 1 and 5 can use different
            // wordings, each with the number filled in.
            val statusText = when {
                isSavedNotes -> stringResource(R.string.chat_status_saved_notes)
                isDirect -> if (isOnline) stringResource(R.string.chat_status_online)
                else stringResource(R.string.chat_status_offline)
                else -> pluralStringResource(
                    R.plurals.chat_members_count,
                    memberCount,
                    memberCount
                )
            }
            // Only an online direct chat that is not saved notes uses the online colour.
            // Everything else uses the secondary text colour.
            val statusColor =
                if (!isSavedNotes && isDirect && isOnline) colors.online else colors.textSecondary
            Text(text = statusText, color = statusColor, fontSize = 14.sp)
        }

        // isNullOrBlank skips null, empty and whitespace-only descriptions; inside the block
        // description is smart-cast to String, and the 32dp side padding keeps long text narrower
        // than the title.
        if (!description.isNullOrBlank()) {
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = description,
                color = colors.textSecondary,
                fontSize = 14.sp,
                modifier = Modifier.padding(horizontal = 32.dp)
            )
        }
    }
}

/**
 * Always shows four evenly spaced buttons; only the mute button's look depends on muteState, and
 * while isLeaving is true the leave label becomes "..." but the button keeps calling onLeaveClick.
 */
@Composable
fun ChatInfoActionRow(
    onChatClick: () -> Unit, onMuteClick: () -> Unit, onVideoCallClick: () -> Unit,
    onLeaveClick: () -> Unit, isLeaving: Boolean, muteState: ChatMuteState,
    colors: ChatUiColors, modifier: Modifier = Modifier
) {
    // formatMuteRemaining takes a Context, so it is read here during composition rather than
    // inside the when branch.
    val context = LocalContext.current
    // The when is used as an expression without else, so the compiler requires a branch for every
    // ChatMuteState case and a new case must be added here. The cast types the Triple's third slot
    // as Color?, and a null tint makes ChatInfoActionButton fall back to textPrimary.
    val (muteIcon, muteLabel, muteTint) = when (muteState) {
        ChatMuteState.AllOn -> Triple(
            Icons.Default.Notifications,
            stringResource(R.string.chat_info_action_notifications),
            null as Color?
        )

        // Sound off and timed mute share the primary tint; only the icon and label tell them
        // apart.
        ChatMuteState.SoundOff -> Triple(
            Icons.Default.VolumeOff,
            stringResource(R.string.chat_info_action_muted),
            colors.primary
        )

        is ChatMuteState.MutedUntil -> Triple(
            Icons.Default.NotificationsPaused,
            formatMuteRemaining(context, muteState.instantIso),
            colors.primary
        )

        // Permanent mute is the only state tinted with the error colour.
        ChatMuteState.MutedForever -> Triple(
            Icons.Default.NotificationsOff,
            stringResource(R.string.chat_info_action_off),
            colors.error
        )
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        ChatInfoActionButton(
            icon = Icons.Default.Chat,
            label = stringResource(R.string.chat_info_action_chat),
            onClick = onChatClick,
            colors = colors
        )
        ChatInfoActionButton(
            icon = muteIcon,
            label = muteLabel,
            onClick = onMuteClick,
            colors = colors,
            tint = muteTint
        )
        ChatInfoActionButton(
            icon = Icons.Default.Videocam,
            label = stringResource(R.string.chat_info_action_video),
            onClick = onVideoCallClick,
            colors = colors
        )
        // The ellipsis is a literal rather than a string resource, so it is not localised.
        ChatInfoActionButton(
            icon = Icons.Default.ExitToApp,
            label = if (isLeaving) "..." else stringResource(R.string.chat_info_action_leave),
            onClick = onLeaveClick,
            colors = colors
        )
    }
}

/**
 * The whole padded column is the click target, not just the 56dp tile. The label doubles as the
 * icon's contentDescription, so accessibility services read the same text shown underneath.
 */
@Composable
internal fun ChatInfoActionButton(
    icon: ImageVector, label: String, onClick: () -> Unit, colors: ChatUiColors,
    tint: Color? = null
) {
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Surface(
            modifier = Modifier.size(56.dp), shape = RoundedCornerShape(14.dp),
            color = colors.cardBg
        ) {
            Box(contentAlignment = Alignment.Center) {
                // A caller-supplied tint recolours only the icon; the label text below always
                // stays textPrimary.
                val iconTint = tint ?: colors.textPrimary
                Icon(
                    imageVector = icon,
                    contentDescription = label,
                    modifier = Modifier.size(24.dp),
                    tint = iconTint
                )
            }
        }
        Spacer(modifier = Modifier.height(4.dp))
        Text(text = label, color = colors.textPrimary, fontSize = 12.sp)
    }
}

/**
 * Surface with onClick makes the whole card clickable; the caller's modifier comes before the 16dp
 * horizontal padding, so that inset always applies.
 */
@Composable
fun AddMemberButton(
    onClick: () -> Unit, colors: ChatUiColors,
    modifier: Modifier = Modifier
) {
    Surface(
        onClick = onClick, modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        shape = RoundedCornerShape(12.dp), color = colors.cardBg
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // contentDescription is null because the text beside it already names the action.
            Icon(
                imageVector = Icons.Default.PersonAdd,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = colors.primary
            )
            Spacer(modifier = Modifier.width(12.dp))
            Text(
                text = stringResource(R.string.chat_info_add_members),
                color = colors.textPrimary,
                fontSize = 16.sp
            )
        }
    }
}

/**
 * Shows one member card; tapping reports via onClick, and a long press opens a per-member menu of
 * promote, demote and remove actions when management is allowed.
 */
@Composable
fun ChatMemberRow(
    member: ChatMember, currentUserId: String, onClick: () -> Unit,
    colors: ChatUiColors, modifier: Modifier = Modifier, canManage: Boolean = false,
    onPromote: ((String) -> Unit)? = null, onDemote: ((String) -> Unit)? = null,
    onRemoveMember: ((String) -> Unit)? = null
) {
    // Self is detected only by comparing userId with currentUserId.
    val isSelf = member.userId == currentUserId
    // The open flag is remembered per row composition and is not keyed by member.
    val menuExpanded = remember { mutableStateOf(false) }
    // Read here in the row's composition and spread into the DropdownMenu content below.
    val localeProviders = localePopupProviders()

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 3.dp),
        shape = RoundedCornerShape(12.dp), color = colors.cardBg
    ) {
        // Long press is wired only when the caller can manage, the member is neither self nor a
        // bot, and at least one action callback exists. The same condition gates the DropdownMenu
        // further down, so both must change together, or a long press could set the flag with no
        // menu composed.
        val rowModifier = if (canManage && !isSelf && !member.isBot &&
            (onPromote != null || onDemote != null || onRemoveMember != null)
        ) {
            Modifier
                .fillMaxWidth()
                .combinedClickable(
                    enabled = true,
                    onLongClick = { menuExpanded.value = true },
                    onClick = { if (!isSelf && !member.isBot) onClick() }
                )
        } else {
            // Without management, the row is disabled for self and for bots, so tapping your own
            // row or a bot does nothing.
            Modifier
                .fillMaxWidth()
                .clickable(enabled = !isSelf && !member.isBot, onClick = onClick)
        }
        Row(
            modifier = rowModifier
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Bots get a fixed colour literal at 0.2 alpha behind a robot icon; humans get primary
            // at 0.12 alpha behind their initial.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(
                        color = if (member.isBot) Color(0xFF64B5F6)
                            .copy(alpha = 0.2f) else colors.primary.copy(alpha = 0.12f),
                        shape = CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                if (member.isBot) {
                    Icon(
                        imageVector = Icons.Default.SmartToy,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = Color(0xFF64B5F6)
                    )
                } else {
                    // For "anna", take(1) gives "a" and uppercase gives "A"; an empty name gives
                    // "" and ifEmpty turns it into "?". The initial shows "?" even when the
                    // display name falls back to the email.
                    Text(
                        text = member.name.take(1).uppercase().ifEmpty { "?" },
                        color = colors.primary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            Spacer(modifier = Modifier.width(12.dp))

            Column(
                modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // An empty name falls back to email; blank-but-not-empty names are kept as they
                // are. Long names are cut to one line with an ellipsis.
                val displayName = member.name.ifEmpty { member.email }
                Text(
                    text = displayName, color = colors.textPrimary, fontSize = 15.sp,
                    fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The bot check comes first in both the text and the colour choice, so bots never
                // show online or offline.
                val statusText = when {
                    member.isBot -> stringResource(R.string.chat_member_bot)
                    member.isOnline -> stringResource(R.string.chat_status_online)
                    else -> stringResource(R.string.chat_status_offline)
                }
                Text(
                    text = statusText,
                    color = if (member.isBot) Color(0xFF64B5F6).copy(alpha = 0.7f)
                    else if (member.isOnline) colors.online else colors.textSecondary,
                    fontSize = 13.sp
                )
            }
            // Role is matched exactly against "admin"; any other value, including an empty one or
            // a different case, is shown as member. The menu conditions below use the same
            // literal.
            val isAdmin = member.role == "admin"
            val roleColor = if (isAdmin) Color(0xFF9C27B0) else colors.textSecondary
            val roleText =
                if (isAdmin) stringResource(R.string.chat_role_admin) else stringResource(R.string.chat_role_member)
            Surface(
                shape = RoundedCornerShape(6.dp), color = roleColor.copy(alpha = 0.12f)
            ) {
                Text(
                    text = roleText,
                    color = roleColor,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
                )
            }
            // The DropdownMenu is composed only under the same gate as the long-press handler, so
            // it anchors inside this row.
            if (canManage && !isSelf && !member.isBot &&
                (onPromote != null || onDemote != null || onRemoveMember != null)
            ) {
                DropdownMenu(
                    expanded = menuExpanded.value,
                    onDismissRequest = { menuExpanded.value = false }
                ) {
                    // Popup content gets the app locale providers
                    CompositionLocalProvider(*localeProviders) {
                        // Promote appears only for non-admins and demote only for admins, so at
                        // most one of the two is ever listed.
                        if (onPromote != null && member.role != "admin") {
                            // Each item passes the member's userId and then closes the menu; the
                            // caller is responsible for updating the member's role.
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        stringResource(R.string.chat_menu_promote_admin),
                                        color = colors.textPrimary
                                    )
                                },
                                leadingIcon = {
                                    Icon(
                                        imageVector = Icons.Default.AddCircleOutline,
                                        contentDescription = null,
                                        modifier = Modifier.size(20.dp)
                                    )
                                },
                                onClick = {
                                    onPromote(member.userId)
                                    menuExpanded.value = false
                                }
                            )
                        }
                        // Demote reuses the exit icon from the action row's leave button.
                        if (onDemote != null && member.role == "admin") {
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        stringResource(R.string.chat_menu_demote),
                                        color = colors.textPrimary
                                    )
                                },
                                leadingIcon = {
                                    Icon(
                                        imageVector = Icons.Default.ExitToApp,
                                        contentDescription = null,
                                        modifier = Modifier.size(20.dp)
                                    )
                                },
                                onClick = {
                                    onDemote(member.userId)
                                    menuExpanded.value = false
                                }
                            )
                        }
                        // Remove is offered whatever the role, as long as its callback is given,
                        // and its label uses the error colour.
                        if (onRemoveMember != null) {
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        stringResource(R.string.chat_menu_remove),
                                        color = colors.error
                                    )
                                },
                                leadingIcon = {
                                    Icon(
                                        imageVector = Icons.Default.Delete,
                                        contentDescription = null,
                                        modifier = Modifier.size(20.dp)
                                    )
                                },
                                onClick = {
                                    onRemoveMember(member.userId)
                                    menuExpanded.value = false
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}
