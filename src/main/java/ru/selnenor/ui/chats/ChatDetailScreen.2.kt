package ru.selnenor.ui.chats

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.selnenor.MainActivity
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.util.ChatLinkUtils
import ru.selnenor.chat.core.viewmodel.BaseChatDetailUiState
import ru.selnenor.platform.core.intent.openExternalUrl

private fun onMessageTapped(selectedCount: Int, model: ChatDetailViewModel, context: android.content.Context, scope: CoroutineScope, state: State<BaseChatDetailUiState>, snackbarHostState: SnackbarHostState, message: Message) {
    when {
        // While any message is selected, a tap only toggles selection, even on geo or media.
        selectedCount > 0 -> {
            model.toggleMessageSelection(message.id)
        }
        // A geo message without coordinates falls through to openAttachment.
        message.mediaType == "geo" && message.geo != null -> {
            val geo = message.geo!!
            openGeoInMaps(context, geo.latitude, geo.longitude, geo.title)
        }
        message.mediaType == "image" || message.mediaType == "video" -> {
            // Media whose download failed is retried instead of opened.
            if (message.id in state.value.mediaDownloadFailed)
                scope.launch { retryMediaDownload(snackbarHostState, context) }
            else model.openAttachment(message)
        }
        else -> {
            model.openAttachment(message)
        }
    }
}

private fun onSenderClick(selectedCount: Int, model: ChatDetailViewModel, onOpenAlbum: (String, String) -> Unit, state: State<BaseChatDetailUiState>, senderId: String) {
    if (selectedCount == 0) {
        // The first loaded message from this sender supplies the name and bot flag. There is no
        // profile for the current user, for bots, or for senders with no loaded message.
        val message = state.value.messages.find { it.senderId == senderId }
        if (message != null && senderId != state.value.currentUserId && !message.isBot) {
            // Only the first 8 characters of the id are logged.
            model.log.iNow("ChatDetail", "event=open_user_profile source=bubble target_user_id_prefix=${senderId.take(8)}", "Y")
            onOpenAlbum(senderId, message.senderName ?: "")
        }
    }
}

private fun onJumpToBottom(scope: CoroutineScope, model: ChatDetailViewModel, listState: LazyListState, state: State<BaseChatDetailUiState>) {
    scope.launch { scrollToBottom(listState) }
    model.log.i("ChatDetail", "event=jump_to_bottom_tapped room_id=${state.value.roomId}")
}

private fun onTranslateClick(model: ChatDetailViewModel, state: State<BaseChatDetailUiState>, message: Message) {
    // The translation is re-requested unless it is both hidden and already loaded.
    val hidesAlreadyLoaded = state.value.hiddenTranslationIds.contains(message.id)
        && state.value.translationsByMessageId.containsKey(message.id)
    if (hidesAlreadyLoaded) model.showTranslation(message.id)
    else model.translateMessage(message)
}

private fun onRoomSelected(onOpenRoom: (String) -> Unit, state: State<BaseChatDetailUiState>) {
    onOpenRoom(state.value.roomId)
}

private fun onCreateShortcut(context: android.content.Context, scope: CoroutineScope, colors: ru.selnenor.chat.ui.theme.ChatUiColors, state: State<BaseChatDetailUiState>, model: ChatDetailViewModel, snackbarHostState: SnackbarHostState) {
    createChatShortcut(
        context = context, scope = scope, baseUrl = "https://api.app.example/",
        roomId = state.value.roomId, title = state.value.chatTitle,
        avatarUrl = state.value.roomAvatarUrl,
        primaryColor = colors.primary.toArgb(), accentColor = colors.accent.toArgb(),
        log = { model.log.iNow("ChatDetail", it, "Y") },
        showNotice = { onShortcutNotice(scope, snackbarHostState, it) },
    )
}

private fun onShortcutNotice(scope: CoroutineScope, snackbarHostState: SnackbarHostState, message: String) {
    scope.launch { showShortcutNotice(snackbarHostState, message) }
}

private fun onLocationSnapshot(model: ChatDetailViewModel, showLocationPicker: MutableState<Boolean>, latitude: Double, longitude: Double, captured: File) {
    showLocationPicker.value = false
    model.log.iNow("ChatDetail", "event=location_send lat=$latitude lng=$longitude", "Y")
    model.createLocation(latitude, longitude, "", captured)
}

private fun openGeoInMaps(context: android.content.Context, latitude: Double, longitude: Double, label: String?) {
    // The q= part makes map apps drop a pin at the point. The label is percent-encoded so spaces
    // or parentheses in it cannot break the query.
    val uri = if (!label.isNullOrBlank()) Uri.parse("geo:${latitude},${longitude}?q=${latitude},${longitude}(${Uri.encode(label)})")
    else Uri.parse("geo:${latitude},${longitude}?q=${latitude},${longitude}")
    if (runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }.isFailure) {
        // Fallback when no app handles the geo: intent. This URL takes longitude first, then
        // latitude. A failure here is also swallowed, so the tap may do nothing.
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://yandex.ru/maps/?pt=$longitude,$latitude&z=16&l=map"))) }
    }
}

/**
 * Открыть первую ссылку в тексте во внешнем браузере.
 */
internal fun openFirstUrlExternally(context: Context, text: String) {
    val url = ChatLinkUtils.firstUrlIn(text) ?: return
    openExternalUrl(context, url)
}

private fun createChatShortcut(
    context: android.content.Context,
    scope: CoroutineScope,
    baseUrl: String,
    roomId: String,
    title: String,
    avatarUrl: String?,
    primaryColor: Int,
    accentColor: Int,
    log: (String) -> Unit,
    showNotice: (String) -> Unit,
) {
    // A blank room id returns silently, with no notice and no log.
    if (roomId.isBlank()) return
    if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
        showNotice(context.getString(ru.selnenor.R.string.chatdetail_shortcut_unsupported))
        log("event=create_shortcut_unsupported room_id=$roomId")
        return
    }

    // A blank title falls back to the generic chat title for labels and the icon.
    val displayTitle = title.trim().ifBlank { context.getString(ru.selnenor.R.string.screen_chat_title) }
    // The id depends only on roomId, so pinning the same room again reuses the id "chat_<roomId>".
    val shortcutId = "chat_${roomId}"
    log(
        "event=create_shortcut_requested room_id=$roomId " +
            "has_avatar=${!avatarUrl.isNullOrBlank()}",
    )

    scope.launch {
        // The bitmap is built on the IO dispatcher. Pinning then continues on the scope's
        // dispatcher.
        val iconBitmap = withContext(Dispatchers.IO) {
            createShortcutBitmap(
                avatarUrl = avatarUrl,
                title = displayTitle,
                primaryColor = primaryColor,
                accentColor = accentColor,
                context = context,
                baseApiUrl = baseUrl,
            )
        }
        val shortcutIntent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            putExtra("extra_chat_room_id", roomId)
            putExtra("extra_chat_room_name", title)
            putExtra("extra_open_source", "shortcut")
        }
        // Labels are capped at 40 and 60 characters.
        val shortcut = ShortcutInfoCompat.Builder(context, shortcutId)
            .setShortLabel(displayTitle.take(40))
            .setLongLabel(displayTitle.take(60))
            .setIcon(IconCompat.createWithAdaptiveBitmap(iconBitmap))
            .setIntent(shortcutIntent)
            .build()

        // Only a thrown exception counts as failure here. The Boolean result is not read, so
        // "pinned" is logged whenever the call returns.
        val result = runCatching {
            ShortcutManagerCompat.requestPinShortcut(context, shortcut, null)
        }
        if (result.isSuccess) {
            log("event=create_shortcut_pinned room_id=$roomId")
        } else {
            log(
                "event=create_shortcut_failed room_id=$roomId " +
                    "type=${result.exceptionOrNull()?.javaClass?.simpleName}",
            )
        }
    }
}
