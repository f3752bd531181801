/*
 * Renders the recent-calls screen from the view model's `uiState`: a header with a back button,
 * then either an empty or offline message or a lazily paged list of call rows. Each row and its
 * redial action work out the other party, a display name and a target room from the same helpers.
 * Those helpers take the room from the call's `room_id` first, then from a private room whose
 * members include the peer. Durations and timestamps are turned into short text, and a missing or
 * unparseable timestamp shows as blank.
 */
package ru.selnenor.ui.calls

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallMissed
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.os.ConfigurationCompat
import androidx.hilt.navigation.compose.hiltViewModel
import ru.selnenor.R
import ru.selnenor.chat.core.model.ChatRoom
import ru.selnenor.chat.ui.util.getChatTitle
import ru.selnenor.data.api.CallRecord
import ru.selnenor.ui.theme.LocalAppColors
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.selnenor.chat.ui.R as ChatUiR

/** Лента недавних звонков (контакт, тип, длительность, время). */
@Composable
fun RecentCallsScreen(
    rooms: List<ChatRoom>,
    currentUserId: String?,
    onBack: () -> Unit,
    onCallBack: (roomId: String, roomTitle: String, peerId: String, type: String) -> Unit = { _, _, _, _ -> },
    viewModel: RecentCallsViewModel = hiltViewModel(),
) {
    // Collecting the state flow makes the screen recompose each time the view model emits new
    // state.
    val state by viewModel.uiState.collectAsState()
    val c = LocalAppColors.current
    val ctx = LocalContext.current
    // These strings are resolved here because `stringResource` only works in composition. The name
    // helpers and the `onCall` lambda are plain code, so they take the resolved text as arguments.
    val contactTitle = stringResource(R.string.privacy_exc_user_fallback)
    val savedTitle = stringResource(ChatUiR.string.chat_room_saved_title)
    val chatTitle = stringResource(ChatUiR.string.chat_room_fallback_title)

    // Keyed on `Unit`, the refresh runs once when the screen enters composition, not on every
    // recomposition. It runs again only if the screen leaves composition and comes back.
    LaunchedEffect(Unit) { viewModel.refresh() }

    Surface(modifier = Modifier.fillMaxSize(), color = c.scaffold) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null,
                        tint = c.textPrimary,
                    )
                }
                Spacer(Modifier.width(4.dp))
                Text(
                    stringResource(R.string.calls_title),
                    color = c.textPrimary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            when {
                // Пустое состояние только после загрузки, когда нечего показать.
                state.loaded && state.calls.isEmpty() -> {
                    Box(
                        modifier = Modifier.fillMaxSize().padding(32.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The offline text wins over the plain empty text when the last refresh
                        // failed. Until `loaded` is true, the `else` branch shows the list
                        // instead, possibly empty, with no indicator.
                        Text(
                            stringResource(
                                if (state.refreshFailed) R.string.calls_offline else R.string.calls_empty,
                            ),
                            color = c.textSecondary,
                            fontSize = 16.sp,
                        )
                    }
                }
                else -> {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Keying by `id` keeps row identity stable when pages are appended, so ids
                        // must be unique because LazyColumn rejects duplicate keys. On tap, a
                        // missing room or peer id is passed to `onCallBack` as an empty string.
                        items(state.calls, key = { it.id }) { call ->
                            CallHistoryRow(
                                call = call,
                                currentUserId = currentUserId,
                                rooms = rooms,
                                contactTitle = contactTitle,
                                savedTitle = savedTitle,
                                chatTitle = chatTitle,
                                ctx = ctx,
                                avatarStart = c.accent,
                                avatarEnd = c.accentTeal,
                                nameColor = c.textPrimary,
                                secondaryColor = c.textSecondary,
                                missedColor = c.error,
                                onCall = {
                                    onCallBack(
                                        resolveRedialRoomId(call, currentUserId, rooms) ?: "",
                                        resolvePeerName(call, currentUserId, rooms, contactTitle, savedTitle, chatTitle),
                                        resolvePeerId(call, currentUserId) ?: "",
                                        call.call_type,
                                    )
                                },
                            )
                        }
                        // Ленивая догрузка: сентинел в конце списка.
                        if (state.hasMore) {
                            // The sentinel is composed only when the list scrolls near its end, so
                            // paging starts from scrolling rather than on entry.
                            item(key = "calls_page_sentinel") {
                                // Keying on `calls.size` restarts the effect after each page
                                // arrives while the sentinel is still visible. If a load adds
                                // nothing, it does not fire again until the sentinel leaves
                                // composition and comes back.
                                LaunchedEffect(state.calls.size) { viewModel.loadMore() }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun CallHistoryRow(
    call: CallRecord,
    currentUserId: String?,
    rooms: List<ChatRoom>,
    contactTitle: String,
    savedTitle: String,
    chatTitle: String,
    ctx: Context,
    avatarStart: Color,
    avatarEnd: Color,
    nameColor: Color,
    secondaryColor: Color,
    missedColor: Color,
    onCall: () -> Unit,
) {
    // The call counts as outgoing only when the current user is known and is the caller. With a
    // null `currentUserId`, every call is treated as incoming.
    val outgoing = currentUserId != null && call.caller_id == currentUserId
    // The state is compared with the literal "missed", so any other value is treated as answered.
    val missed = call.state == "missed"
    val peerName = resolvePeerName(call, currentUserId, rooms, contactTitle, savedTitle, chatTitle)
    // The avatar letter is the uppercased first character of the resolved name, or "?" if the name
    // is empty.
    val initial = peerName.firstOrNull()?.toString()?.uppercase() ?: "?"

    // Missed is checked first, so a missed outgoing call shows the missed icon and label rather
    // than the outgoing ones.
    val (dirIcon, dirLabel) = when {
        missed -> Icons.AutoMirrored.Filled.CallMissed to stringResource(R.string.calls_missed)
        outgoing -> Icons.AutoMirrored.Filled.CallMade to stringResource(R.string.calls_outgoing)
        else -> Icons.AutoMirrored.Filled.CallReceived to stringResource(R.string.calls_incoming)
    }
    val detail = buildString {
        append(dirLabel)
        // Duration is added only for calls that were not missed and lasted more than zero seconds.
        // For example, 125 seconds gives the direction label, then " · 2:05".
        if (!missed && call.duration > 0) {
            append(" · ")
            append(formatDuration(call.duration))
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onCall)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 48dp circle filled with the accent gradient holds the white initial.
        Box(
            modifier = Modifier
                .size(48.dp)
                .background(Brush.linearGradient(listOf(avatarStart, avatarEnd)), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(initial, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives this column all the width left over, so the time column keeps its natural
        // size and long names are cut off with an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                peerName,
                color = if (missed) missedColor else nameColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.size(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    dirIcon,
                    contentDescription = null,
                    tint = if (missed) missedColor else secondaryColor,
                    modifier = Modifier.size(16.dp),
                )
                Spacer(Modifier.width(4.dp))
                Text(detail, color = secondaryColor, fontSize = 13.sp)
            }
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.Center) {
            // Only `call_type` "video" shows the camera icon; every other value shows the phone
            // icon.
            Icon(
                if (call.call_type == "video") Icons.Filled.Videocam else Icons.Filled.Call,
                contentDescription = null,
                tint = secondaryColor,
                modifier = Modifier.size(20.dp),
            )
            Spacer(Modifier.size(4.dp))
            // This text is empty when `created_at` cannot be parsed.
            Text(
                formatCallTimestamp(call.created_at, ctx),
                color = secondaryColor,
                fontSize = 12.sp,
            )
        }
    }
}

/** ID собеседника в записи звонка. */
internal fun resolvePeerId(call: CallRecord, currentUserId: String?): String? =
    if (currentUserId != null && call.caller_id == currentUserId) call.callee_id else call.caller_id

/**
 * Имя собеседника для строки истории: заголовок комнаты звонка (`room_id`)
 * или общего приватного диалога с собеседником, иначе [fallback].
 */
internal fun resolvePeerName(
    call: CallRecord,
    currentUserId: String?,
    rooms: List<ChatRoom>,
    fallback: String,
    savedTitle: String,
    chatFallback: String,
): String {
    // With a null `currentUserId`, the peer resolves to the caller.
    val peerId = resolvePeerId(call, currentUserId)
    // A blank `room_id` is treated as absent, so lookup falls through to the private-room search.
    val roomId = call.room_id?.takeIf { it.isNotBlank() }
    // A match on the call's own room wins. Otherwise the first room of type "private" with a
    // member whose `userId` equals the peer is used, and rooms with null `members` never match.
    val byRoomId = roomId?.let { id -> rooms.find { it.id == id } }
    val room = byRoomId
        ?: rooms.find { it.type == "private" && it.members?.any { m -> m.userId == peerId } == true }
    return if (room != null) {
        getChatTitle(room, currentUserId, savedTitle, chatFallback)
    } else {
        // The caller's `fallback` text is shown when neither lookup finds a room in `rooms`.
        fallback
    }
}

/**
 * Куда ведёт перезвон по записи звонка. Возвращает ID комнаты, если она известна
 * (room_id звонка или общий приватный диалог), иначе null.
 */
internal fun resolveRedialRoomId(
    call: CallRecord,
    currentUserId: String?,
    rooms: List<ChatRoom>,
): String? {
    // The `return` inside `let` exits the whole function. A non-blank `room_id` is returned even
    // if no room in `rooms` has that id, whereas `resolvePeerName` needs the room to be present.
    call.room_id?.takeIf { it.isNotBlank() }?.let { return it }
    val peerId = resolvePeerId(call, currentUserId)
    // This repeats the private-room search from `resolvePeerName` and returns null when no private
    // room contains the peer.
    return rooms.find { it.type == "private" && it.members?.any { m -> m.userId == peerId } == true }?.id
}

/**
 * Minutes are not rolled over into hours, so 3725 seconds gives "62:05".
 */
private fun formatDuration(seconds: Int): String {
    val m = seconds / 60
    val s = seconds % 60
    return "%d:%02d".format(m, s)
}

/**
 * The result depends on `parseInstant`, the device's default time zone and the context's locale.
 */
private fun formatCallTimestamp(raw: String, ctx: Context): String {
    val instant = parseInstant(raw) ?: return ""
    val zone = ZoneId.systemDefault()
    val zdt = instant.atZone(zone)
    // The first locale from the resource configuration is used, with `Locale.getDefault()` if that
    // list has none.
    val locale = ConfigurationCompat.getLocales(ctx.resources.configuration)[0] ?: Locale.getDefault()
    val today = LocalDate.now(zone)
    // Calls on today's calendar date in the system zone show the hour and minute. Older calls show
    // day and abbreviated month with no year, so calls from different years can look the same.
    return if (zdt.toLocalDate() == today) {
        zdt.format(DateTimeFormatter.ofPattern("HH:mm", locale))
    } else {
        zdt.format(DateTimeFormatter.ofPattern("d MMM", locale))
    }
}

/**
 * The text is parsed first as an ISO-8601 date-time with an explicit offset, then with
 * `Instant.parse`. A string that neither accepts, such as one with no offset, gives null.
 */
private fun parseInstant(raw: String): Instant? =
    try {
        OffsetDateTime.parse(raw).toInstant()
    } catch (e: Exception) {
        try {
            Instant.parse(raw)
        } catch (e: Exception) {
            null
        }
    }
