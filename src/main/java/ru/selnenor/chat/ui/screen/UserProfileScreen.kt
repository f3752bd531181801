/*
 * Renders a chat peer's profile from one UserProfileUiState as a single scrolling list below a
 * fixed top bar, with a full-screen media viewer drawn over it. UserProfileScreen holds the only
 * local state, which is the id of the media item being viewed. Every other tap is passed back to
 * the caller through the callback parameters. The header, action row and info card all read the
 * same state object. The info card lists only the profile fields that are not blank, and tapping a
 * row copies its shown text to the clipboard. The action row is left out for the user's own
 * profile, and the call buttons are disabled for bots.
 */
package ru.selnenor.chat.ui.screen

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.NotificationsPaused
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import ru.selnenor.chat.core.model.ChatMuteState
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.viewmodel.UserProfileUiState
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.components.RoomAvatar
import ru.selnenor.chat.ui.components.SharedMediaViewer
import ru.selnenor.chat.ui.components.UserNameBadge
import ru.selnenor.chat.ui.components.sharedMediaSection
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.util.formatLastSeenText

/**
 * Profile screen for a chat peer: header (avatar + name + status) → action
 * buttons (Chat · Mute · Call · Video) → info card (phone, username, birthday,
 * about) → shared-media section.
 */
@Suppress("LongParameterList", "FunctionName", "LongMethod")
@Composable
fun UserProfileScreen(
    state: UserProfileUiState,
    colors: ChatUiColors,
    accent: Color,
    onBack: () -> Unit,
    onChatClick: () -> Unit,
    onMuteClick: () -> Unit,
    onCallClick: (kind: String) -> Unit,
    onSelectMediaTab: (String) -> Unit,
    onLoadMoreMedia: () -> Unit,
    onMediaFileClick: (Message) -> Unit,
    onLinkClick: (Message) -> Unit,
    onMediaMessageClick: ((Message) -> Unit)? = null,
) {
    // Read once here and handed to the header, which needs a Context for formatLastSeenText.
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    // Id of the media item open in SharedMediaViewer, or null when the viewer is closed. Only
    // sharedMediaSection's onMediaClick sets it, and only the viewer's onDismiss clears it.
    // Because it uses plain remember, it resets whenever this composable leaves composition.
    var viewerId by remember { mutableStateOf<String?>(null) }

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(colors.surfaceVariant),
    ) {
        // Top bar with a back arrow.
        Surface(
            modifier = Modifier.statusBarsPadding().fillMaxWidth(),
            color = colors.surfaceVariant,
        ) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null,
                        tint = colors.textPrimary,
                    )
                }
            }
        }

        // Each fixed item has a stable key, so the remaining items keep their identity when the
        // info card appears or disappears.
        LazyColumn(
            modifier =
                Modifier
                    .fillMaxSize()
                    .navigationBarsPadding(),
        ) {
            item(key = "header") {
                UserProfileHeader(state = state, colors = colors, context = context)
            }

            item(key = "actions") {
                UserProfileActionRow(
                    state = state,
                    colors = colors,
                    onChatClick = onChatClick,
                    onMuteClick = onMuteClick,
                    onCallClick = onCallClick,
                )
            }

            // Rows are built in a fixed order: phone, username, birthday, about. A null or blank
            // field adds no row. For example, a blank phone and username "bob" give a single row
            // showing "@bob". A null profile gives an empty list.
            val profile = state.profile
            val infoRows =
                buildList {
                    profile?.phone?.takeIf { it.isNotBlank() }?.let {
                        add(Triple(Icons.Default.Phone, it, R.string.user_profile_phone_label))
                    }
                    profile?.username?.takeIf { it.isNotBlank() }?.let {
                        add(Triple(Icons.Default.Person, "@$it", R.string.user_profile_username_label))
                    }
                    profile?.birthDate?.takeIf { it.isNotBlank() }?.let {
                        add(Triple(Icons.Default.Cake, formatBirthDate(it), R.string.user_profile_birthday_label))
                    }
                    profile?.about?.takeIf { it.isNotBlank() }?.let {
                        add(Triple(Icons.Default.Person, it, R.string.user_profile_about_label))
                    }
                }
            // The card item is emitted only when at least one row exists, so a profile with no
            // details shows no empty card.
            if (infoRows.isNotEmpty()) {
                item(key = "info_card") {
                    Surface(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                        color = colors.cardBg,
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        Column(modifier = Modifier.fillMaxWidth()) {
                            // Each Triple is destructured into icon, shown text and label
                            // resource. The clipboard gets the text as displayed, such as "@bob"
                            // with its at-sign or the reformatted birth date, not the raw field.
                            infoRows.forEachIndexed { index, (icon, value, labelRes) ->
                                UserProfileInfoRow(
                                    icon = icon,
                                    value = value,
                                    label = stringResource(labelRes),
                                    colors = colors,
                                    onClick = { clipboardManager.setText(AnnotatedString(value)) },
                                )
                                // A divider goes between rows but not after the last one, so three
                                // rows get two dividers. The start padding indents each divider
                                // past the icon column.
                                if (index < infoRows.lastIndex) {
                                    HorizontalDivider(
                                        color = colors.textHint.copy(alpha = 0.2f),
                                        thickness = 0.5.dp,
                                        modifier = Modifier.padding(start = 56.dp),
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // This is an extension on the LazyColumn's scope, so it adds its own items directly
            // into this list. Photo and video taps stay local and open the viewer. File, link and
            // audio taps go to the caller, and onAudioClick may be null.
            sharedMediaSection(
                mediaCounts = state.media.counts,
                activeTab = state.media.activeTab,
                items = state.media.items,
                hasMore = state.media.hasMore,
                colors = colors,
                dividerColor = accent,
                onSelectTab = onSelectMediaTab,
                onLoadMore = onLoadMoreMedia,
                onMediaClick = { message -> viewerId = message.id },
                onFileClick = onMediaFileClick,
                onLinkClick = onLinkClick,
                onAudioClick = onMediaMessageClick,
                playingAudioId = state.playingAudioId,
                isAudioPlaying = state.isAudioPlaying,
            )

            // Trailing space so the last media item does not sit flush against the bottom inset.
            item(key = "bottom_spacer") {
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    // Placed after the Column so it draws over the whole screen. It gets the same loaded items as
    // the media section plus the current viewerId, and dismissing it resets viewerId to null.
    SharedMediaViewer(
        targetId = viewerId,
        items = state.media.items,
        viewerTitle = state.name,
        onDismiss = { viewerId = null },
    )
}

/**
 * Centered header: avatar, then the name with an optional badge, then an online or last-seen line.
 */
@Composable
internal fun UserProfileHeader(
    state: UserProfileUiState,
    colors: ChatUiColors,
    context: Context,
) {
    val profile = state.profile
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The state's own avatarUrl wins. The profile's URL is used only when the state's is null.
        // If both are null, RoomAvatar gets null along with the name as fallbackTitle.
        val heroUrl = state.avatarUrl ?: profile?.avatarUrl
        RoomAvatar(
            fallbackTitle = state.name,
            avatarUrl = heroUrl,
            isGroup = false,
            size = 112.dp,
            color1 = colors.primary.copy(alpha = 0.45f),
            color2 = colors.primary.copy(alpha = 0.25f),
            contentColor = colors.primary,
            iconTint = colors.primary,
            isSaved = false,
        )
        Spacer(Modifier.height(12.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f, fill = false) lets a long name shrink and ellipsize so the badge stays
            // visible. A short name takes only its own width, so the row stays centered.
            Text(
                text = state.name,
                color = colors.textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.weight(1f, fill = false),
            )
            // The badge shows when there is a non-blank emoji status or a premium flag. An empty
            // emojiStatus with isPremium false shows no badge, and so does a null profile.
            if (!profile?.emojiStatus.isNullOrBlank() || profile?.isPremium == true) {
                UserNameBadge(
                    emoji = profile?.emojiStatus,
                    isPremium = profile?.isPremium == true,
                    size = 16.dp,
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        // A null profile gives an empty status. An online peer shows the online string. Otherwise
        // the text comes from formatLastSeenText with profile.lastSeenAt.
        val statusText =
            when {
                profile == null -> ""
                profile.isOnline -> stringResource(R.string.chat_status_online)
                else -> formatLastSeenText(context, profile.lastSeenAt)
            }
        // The online color is used only when the profile exists and is online. Every other case,
        // including a null profile, uses the secondary color.
        Text(
            text = statusText,
            color = if (profile?.isOnline == true) colors.online else colors.textSecondary,
            fontSize = 14.sp,
        )
    }
}

/**
 * Four equal-width buttons: chat, mute, audio call and video call.
 */
@Composable
internal fun UserProfileActionRow(
    state: UserProfileUiState,
    colors: ChatUiColors,
    onChatClick: () -> Unit,
    onMuteClick: () -> Unit,
    onCallClick: (String) -> Unit,
) {
    // Returning early emits nothing, so the list item for the user's own profile has no content at
    // all.
    if (state.isSelf) return
    val muteState = state.muteState
    // This when has no else branch, so adding a ChatMuteState subtype forces an update here and in
    // muteLabel. MutedUntil is matched with is, while the other states are compared directly.
    val muteIcon =
        when (muteState) {
            ChatMuteState.AllOn -> Icons.Default.Notifications
            ChatMuteState.SoundOff -> Icons.Default.VolumeOff
            is ChatMuteState.MutedUntil -> Icons.Default.NotificationsPaused
            ChatMuteState.MutedForever -> Icons.Default.NotificationsOff
        }
    // SoundOff and MutedUntil share the same label and differ only in their icon.
    val muteLabel =
        when (muteState) {
            ChatMuteState.AllOn -> R.string.user_profile_action_sound
            ChatMuteState.SoundOff -> R.string.chat_info_action_muted
            is ChatMuteState.MutedUntil -> R.string.chat_info_action_muted
            ChatMuteState.MutedForever -> R.string.chat_info_action_off
        }
    // A null profile counts as not a bot, so the call buttons stay enabled until the profile says
    // otherwise.
    val isBot = state.profile?.isBot.orFalse()

    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        UserProfileActionButton(
            icon = Icons.AutoMirrored.Filled.Chat,
            label = stringResource(R.string.chat_info_action_chat),
            colors = colors,
            onClick = onChatClick,
            modifier = Modifier.weight(1f),
        )
        // Mute stays disabled until a roomId exists. Any state other than AllOn is tinted with the
        // primary color, but a disabled button still shows the hint color (see
        // UserProfileActionButton).
        UserProfileActionButton(
            icon = muteIcon,
            label = stringResource(muteLabel),
            colors = colors,
            enabled = state.roomId != null,
            tint = if (muteState == ChatMuteState.AllOn) null else colors.primary,
            onClick = onMuteClick,
            modifier = Modifier.weight(1f),
        )
        // The call kind reaches the caller as the string "audio" here and "video" on the next
        // button. The caller tells the two calls apart only by these literals.
        UserProfileActionButton(
            icon = Icons.Default.Call,
            label = stringResource(R.string.user_profile_action_call),
            colors = colors,
            enabled = !isBot,
            onClick = { onCallClick("audio") },
            modifier = Modifier.weight(1f),
        )
        UserProfileActionButton(
            icon = Icons.Default.Videocam,
            label = stringResource(R.string.user_profile_action_video),
            colors = colors,
            enabled = !isBot,
            onClick = { onCallClick("video") },
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Rounded card holding an icon above a one-line label. Both use the same computed color.
 */
@Composable
private fun UserProfileActionButton(
    icon: ImageVector,
    label: String,
    colors: ChatUiColors,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tint: Color? = null,
    onClick: () -> Unit,
) {
    Surface(
        modifier = modifier,
        color = colors.cardBg,
        shape = RoundedCornerShape(14.dp),
    ) {
        // Clicks go on the Column inside the Surface, so the whole card is the touch target. When
        // enabled is false, the click is ignored but the button is still drawn.
        Column(
            modifier =
                Modifier
                    .clickable(enabled = enabled, onClick = onClick)
                    .padding(vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Disabled wins over an explicit tint. For example, a muted chat with a null roomId is
            // drawn in the hint color, not the primary color. With no tint given, the text color
            // is used.
            val iconTint =
                when {
                    !enabled -> colors.textHint
                    tint != null -> tint
                    else -> colors.textPrimary
                }
            // The label doubles as the icon's contentDescription, so accessibility services read
            // the same word shown under the icon.
            Icon(
                imageVector = icon,
                contentDescription = label,
                tint = iconTint,
                modifier = Modifier.size(24.dp),
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = label,
                color = iconTint,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/**
 * One tappable detail line: an icon, then the value above its smaller label. The caller decides
 * what a tap does.
 */
@Composable
internal fun UserProfileInfoRow(
    icon: ImageVector,
    value: String,
    label: String,
    colors: ChatUiColors,
    onClick: () -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 20dp icon sits in a fixed 24dp box, so the text column starts at the same offset on
        // every row whatever the icon.
        Box(
            modifier = Modifier.size(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = colors.textSecondary,
                modifier = Modifier.size(20.dp),
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text the remaining width. With no maxLines set, a long value such
        // as an about text wraps instead of being cut off.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = value, color = colors.textPrimary, fontSize = 16.sp)
            Text(text = label, color = colors.textSecondary, fontSize = 13.sp)
        }
    }
}

/**
 * Turns null into false, so callers can treat a missing flag the same as false.
 */
private fun Boolean?.orFalse(): Boolean = this == true

private fun formatBirthDate(raw: String): String {
    // Parses an ISO `yyyy-MM-dd` date and renders it as dd.MM.yyyy; falls back
    // to the raw value when it does not parse.
    return runCatching {
        // LocalDate.parse expects ISO yyyy-MM-dd and throws on anything else, which runCatching
        // turns into the raw fallback. For example, "1990-05-17" becomes "17.05.1990", while "17
        // May" is shown unchanged.
        LocalDate.parse(raw).format(
            DateTimeFormatter.ofPattern("dd.MM.yyyy"),
        )
    }.getOrDefault(raw)
}
