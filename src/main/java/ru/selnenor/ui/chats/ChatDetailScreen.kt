/*
 * Shows one chat conversation. It collects the ChatDetailViewModel ui state, keeps the
 * screen-local flags for menus, pickers and confirmations, and passes everything as values and
 * callbacks into the shared chat screen composable from the chat ui package. One-shot events in
 * the state (errors, navigation targets, files to open, leaving the room) are watched with
 * LaunchedEffect and then consumed through the model. Scroll anchoring, highlight timers and back
 * handling stay here because they need the LazyListState and local flags that the shared screen
 * does not own. Below the composable are helpers for message taps, sender taps, translation
 * toggling, opening coordinates in a maps app and pinning a launcher shortcut, whose icon is
 * loaded on the IO dispatcher.
 */
package ru.selnenor.ui.chats

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.ContextCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.selnenor.MainActivity
import ru.selnenor.R
import ru.selnenor.chat.core.media.chatMediaContentUri
import ru.selnenor.chat.core.model.ChatMuteState
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.util.ChatLinkUtils
import ru.selnenor.chat.core.viewmodel.BaseChatDetailUiState
import ru.selnenor.chat.ui.components.ChatMediaAnchorScrollEffect
import ru.selnenor.chat.ui.components.ChatOpenDiagnostics
import ru.selnenor.chat.ui.components.ChatReactionViewTracker
import ru.selnenor.chat.ui.screen.ChatWallpaperPresets
import ru.selnenor.chat.ui.util.chatDetailNoticeText
import ru.selnenor.data.BackendUrlSetting
import ru.selnenor.platform.core.intent.openExternalUrl
import ru.selnenor.platform.core.intent.openLocalFile
import ru.selnenor.ui.chats.location.LocationPickerScreen
import ru.selnenor.ui.chats.picker.MediaPickerKind
import ru.selnenor.ui.chats.schedule.ScheduledMessagesBanner
import ru.selnenor.ui.theme.LocalAppColors
import ru.selnenor.ui.theme.rememberChatUiColors
import java.io.File

/**
 * Icon size in pixels that the chat menu passes to the model when it pins a shortcut for this
 * chat.
 */
private const val SHORTCUT_ICON_PX = 288

/**
 * Entry composable for one chat. The ViewModel comes from Hilt by default. Every navigation leaves
 * through the lambda parameters, which default to no-ops so callers can wire only what they use.
 */
@Composable
fun ChatDetailScreen(
    onBack: () -> Unit,
    onNavigateToChat: (roomId: String, roomName: String) -> Unit = { _, _ -> },
    onNavigateToCall: (calleeId: String, calleeName: String, callType: String, roomId: String) -> Unit = { _, _, _, _ -> },
    onForwardMessages: (roomId: String, messageIds: List<String>) -> Unit = { _, _ -> },
    onOpenMedia: () -> Unit = {},
    onOpenChatWallpaper: (roomId: String) -> Unit = {},
    onStartCall: (roomId: String, title: String, callType: String, userId: String) -> Unit = { _, _, _, _ -> },
    onOpenUserProfile: (userId: String, name: String) -> Unit = { _, _ -> },
    model: ChatDetailViewModel = hiltViewModel(),
) {
    val colors = LocalAppColors.current
    val chatColors = rememberChatUiColors()
    // This is a delegated read, so the whole composable recomposes on each new ui state and
    // uiState below is a snapshot of that state.
    val uiState by model.uiState.collectAsState()
    // Kept as State and read only inside the lambdas passed below, so the read is deferred.
    // Position ticks then affect only the places where those lambdas run, not this whole
    // composable.
    val voicePlayerPositionMs = model.voicePlayerPositionMs.collectAsState()
    val roundVideoPositionMs = model.roundVideoPositionMs.collectAsState()

    val context = LocalContext.current
    // One host shared by the attachment, schedule and general errors and by the open-file and
    // camera failures. showSnackbar suspends, so messages are shown one after another.
    val snackbarHostState = remember { SnackbarHostState() }

    // Snackbar для ошибок вложений
    val attachmentErrorText = uiState.attachmentError?.let { chatDetailNoticeText(it) }
    // Keyed on the resolved text. After the snackbar closes, the dismiss call sets the error to
    // null, so the same text can show again later. If a different error arrives while the snackbar
    // is visible, this run is cancelled before its dismiss call and the new text is shown instead.
    LaunchedEffect(attachmentErrorText) {
        if (attachmentErrorText != null) {
            snackbarHostState.showSnackbar(attachmentErrorText, duration = SnackbarDuration.Short)
            model.dismissAttachmentError()
        }
    }
    // Screen-local flags for dialogs and pickers. They use plain remember, so they survive
    // recomposition but are not saved when the activity is recreated.
    var showClearHistoryConfirm by remember { mutableStateOf(false) }
    var showLeaveConfirm by remember { mutableStateOf(false) }
    var showChatMenu by remember { mutableStateOf(false) }
    // Null means no picker sheet is open. The attach buttons set Image or Video, and
    // ChatDetailSheets gets the value together with its setter.
    var mediaPickerKind by remember { mutableStateOf<MediaPickerKind?>(null) }
    var showLocationPicker by remember { mutableStateOf(false) }

    val scheduleErrorText = uiState.scheduleError?.let { chatDetailNoticeText(it) }
    // Same show-then-consume cycle as the attachment error, cleared here through
    // consumeScheduleError.
    LaunchedEffect(scheduleErrorText) {
        if (scheduleErrorText != null) {
            snackbarHostState.showSnackbar(scheduleErrorText, duration = SnackbarDuration.Short)
            model.consumeScheduleError()
        }
    }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var showTranslateSettings by remember { mutableStateOf(false) }
    var showMuteOptions by remember { mutableStateOf(false) }
    // Tells ChatDetailDialogs which mute menu to show. It is false when the first mute callback
    // opens the menu and true when the second one does.
    var muteOptionsExtended by remember { mutableStateOf(false) }

    // ── Scroll state ──────────────────────────────────────────────────────
    // Keyed by roomId — при смене чата remember создаёт новый state
    // с initial=initialScrollIndex.
    val listState = remember(uiState.roomId) {
        // Only a room change rebuilds the list state. Later changes to initialScrollIndex in the
        // same room do not move the list. For example, a room reopened with index 40 and offset 12
        // starts there, and the position callback further down sends new positions to
        // persistScrollPosition.
        LazyListState(uiState.initialScrollIndex, uiState.initialScrollOffset)
    }

    // Reports the first snap, the last scroll movement and scroll stabilisation for the opened
    // room back to the model. The first logger lambda maps the flush flag to the Y or N argument
    // of iNow.
    ChatOpenDiagnostics(
        uiState.roomId,
        uiState.messages.size,
        uiState.initialScrollIndex,
        uiState.initialScrollOffset,
        uiState.firstUnreadMessageId != null,
        listState,
        { msg, flush -> model.log.iNow("ChatDetailScreen", msg, if (flush) "Y" else "N") },
        { msg -> model.log.i("ChatDetailScreen", msg) },
        model::reportFirstSnap,
        model::reportLastScrollMovement,
        model::reportScrollStabilized,
    )

    // These anchor and highlight holders are keyed by roomId. Switching chats resets them, so a
    // target id is not carried into a room that does not contain it.
    var latestViewedMediaMessageId by remember(uiState.roomId) { mutableStateOf<String?>(null) }
    // Id of the message to scroll to. Reply-quote taps, the jump callback and the media viewer set
    // it. The anchor effect clears it whether the message is found or missing.
    var pendingAnchorMessageId by remember(uiState.roomId) { mutableStateOf<String?>(null) }
    // Scope bound to this composable. Click handlers use it for snackbars, scroll animations and
    // shortcut pinning.
    val coroutineScope = rememberCoroutineScope()
    // Highlight for a message reached from the full-screen viewer. It is separate from
    // jumpHighlightedMessageId, so each one clears on its own timer and feeds a different
    // highlight predicate.
    var highlightedMediaMessageId by remember(uiState.roomId) { mutableStateOf<String?>(null) }
    // true — якорь пришёл из полноэкранного медиа, false — переход по ссылке/цитате
    var anchorFromMediaViewer by remember(uiState.roomId) { mutableStateOf(true) }
    var jumpHighlightedMessageId by remember(uiState.roomId) { mutableStateOf<String?>(null) }

    val keyboardController = LocalSoftwareKeyboardController.current
    val clipboardManager = LocalClipboardManager.current

    // ── Текущий участник и собеседник ───────────────────────────────────────
    val currentUserMember = remember(uiState.members, uiState.currentUserId) {
        uiState.members.firstOrNull { it.userId == uiState.currentUserId }
    }
    val peerMember = remember(uiState.members, uiState.currentUserId) {
        // First non-bot member other than the current user. In a group this is whichever such
        // member is listed first.
        uiState.members.firstOrNull { it.userId != uiState.currentUserId && !it.isBot }
    }
    // Resolves the selected ids against the loaded messages. A selected id whose message is not in
    // the list is left out here, while selectedCount below still counts it.
    val selectedMessages = remember(uiState.messages, uiState.selectedMessageIds) {
        uiState.messages.filter { uiState.selectedMessageIds.contains(it.id) }
    }
    val selectedCount = uiState.selectedMessageIds.size
    val peerTitle = remember(peerMember, uiState.chatTitle) {
        // Falls back to the room title when there is no peer or the peer's name is blank.
        peerMember?.name?.takeIf { !it.isBlank() } ?: uiState.chatTitle
    }
    // These two flags go to ChatDetailDialogs with the delete confirmation. hasForeignSelected is
    // true if any selected message has another sender. allSelectedOwn is false when nothing is
    // selected.
    val hasForeignSelected = remember(selectedMessages, uiState.currentUserId) {
        selectedMessages.any { it.senderId != uiState.currentUserId }
    }
    val allSelectedOwn = remember(selectedMessages, uiState.currentUserId) {
        selectedMessages.isNotEmpty() && selectedMessages.all { it.senderId == uiState.currentUserId }
    }
    // Admin rights count only in rooms of type group. In every other room type this is false.
    val isGroupAdmin = uiState.roomType == "group" && currentUserMember?.role == "admin"
    // The member mute state wins when it exists. Without it, any notification level other than all
    // shows as SoundOff: mentions gives SoundOff, while all gives AllOn.
    val muteState = currentUserMember?.muteState
        ?: if (uiState.notificationLevel != "all") ChatMuteState.SoundOff else ChatMuteState.AllOn
    // Unmute resets both the mute and the notification level to all, because muteState above reads
    // from both sources.
    val onUnmute: () -> Unit = {
        model.muteRoom("unmute")
        model.updateNotificationLevel("all")
    }

    // ── Media picker launchers ────────────────────────────────────────────
    val multiMediaPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(10)
    ) { uris: List<Uri> ->
        if (uris.isNotEmpty()) {
            // An empty list means the picker was cancelled. The picker contract limits each launch
            // to 10 items.
            keyboardController?.hide()
            model.addToAttachmentComposer(uris)
        }
    }
    rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(10)
    ) { uris: List<Uri> ->
        if (uris.isNotEmpty()) {
            keyboardController?.hide()
            model.addToAttachmentComposer(uris)
        }
    }
    // Picks one item. It is launched below with a wildcard MIME type, so any content type can be
    // attached.
    val filePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) {
            keyboardController?.hide()
            model.addToAttachmentComposer(listOf(uri))
        }
    }
    // Holds the content uri of the photo being taken between launching the camera and getting its
    // result, because TakePicture reports only success and not the target.
    var pendingCameraUri by remember { mutableStateOf<Uri?>(null) }
    val cameraCaptureLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        val uri = pendingCameraUri
        // A cancelled or failed capture adds nothing. The uri is cleared in every case, so a later
        // result cannot reuse it.
        if (success && uri != null) {
            keyboardController?.hide()
            model.addToAttachmentComposer(listOf(uri))
        }
        pendingCameraUri = null
    }
    // Creates a timestamped jpg in the cache directory and turns it into a content uri. If
    // building the uri throws, the error text is shown in a snackbar and the camera is not
    // launched.
    val launchCamera: () -> Unit = {
        val file = File(context.cacheDir, "camera_${System.currentTimeMillis()}.jpg")
        runCatching { chatMediaContentUri(context, file) }
            .onSuccess { uri ->
                pendingCameraUri = uri
                cameraCaptureLauncher.launch(uri)
            }
            .onFailure { error ->
                coroutineScope.launch {
                    snackbarHostState.showSnackbar(error.localizedMessage ?: error.toString())
                }
            }
    }
    // After the permission prompt, only a grant goes on to the camera. A denial does nothing
    // visible.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            launchCamera()
        }
    }
    // Asks for the camera permission only when it is not yet granted. Otherwise the camera opens
    // at once.
    val openCamera: () -> Unit = {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            launchCamera()
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
    // Single-image picker that the group edit dialog uses to upload a new room avatar.
    val roomAvatarPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri: Uri? ->
        if (uri != null) {
            model.uploadRoomAvatar(uri)
        }
    }
    var showGroupEdit by remember { mutableStateOf(false) }

    // Вышли из комнаты — закрываем экран
    LaunchedEffect(uiState.leftRoom) {
        // When the state reports the room as left, the screen closes itself through onBack.
        if (uiState.leftRoom) {
            onBack()
        }
    }

    // The group edit dialog is drawn here, outside the shared screen. The showGroupEdit flag is
    // also handed to ChatDetailSheets, which can set it.
    if (showGroupEdit) {
        GroupEditDialog(
            uiState.chatTitle,
            uiState.roomDescription ?: "",
            uiState.roomAvatarUrl,
            uiState.roomAllowedReactions,
            chatColors,
            { showGroupEdit = false },
            { name, description -> model.updateRoomInfo(name, description) },
            { roomAvatarPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            { model.deleteRoomAvatar() },
            { reactions -> model.updateRoomAllowedReactions(reactions) },
        )
    }

    // Navigate to another chat
    LaunchedEffect(uiState.navigateToChat) {
        // The model is told first, then the navigation runs with the destructured room id and
        // name.
        uiState.navigateToChat?.let { (roomId, roomName) ->
            model.onNavigated()
            onNavigateToChat(roomId, roomName)
        }
    }

    // Navigate to call screen (1:1)
    LaunchedEffect(uiState.navigateToCall) {
        // Same pattern as chat navigation: the model is told first, then the call screen opens
        // with the callee, call type and room.
        uiState.navigateToCall?.let { callData ->
            model.onCallNavigated()
            onNavigateToCall(callData.calleeId, callData.calleeName, callData.callType, callData.roomId)
        }
    }

    val errorText = uiState.error?.let { chatDetailNoticeText(it) }
    // General errors follow the same show-then-clear cycle as the attachment and schedule errors.
    LaunchedEffect(errorText) {
        if (errorText != null) {
            snackbarHostState.showSnackbar(errorText, duration = SnackbarDuration.Short)
            model.clearError()
        }
    }

    // ── Typing indicator ─────────────────────────────────────────────────────
    // Непустой текст — сообщаем о наборе; текст только из пробелов — снимаем.
    LaunchedEffect(uiState.messageText) {
        // Runs on each text change, so broadcastTyping(true) is sent on every edit while the text
        // has non-blank content.
        if (!uiState.messageText.isBlank()) {
            model.broadcastTyping(true)
        } else if (uiState.messageText.isBlank() && uiState.messageText.isNotEmpty()) {
            model.broadcastTyping(false)
        }
    }
    // Keyed by the draft's local id, so it runs once per new draft and not on every caption edit.
    LaunchedEffect(uiState.attachmentDraft?.localId) {
        // Подставляем подпись черновика вложения в пустое поле ввода.
        val draft = uiState.attachmentDraft ?: return@LaunchedEffect
        // Fills only an empty field, so text the user has already typed is never replaced by the
        // caption.
        if (uiState.messageText.isBlank() && !draft.caption.isBlank()) {
            model.setMessageText(draft.caption)
        }
    }

    // ── Открытие файла вложения внешним приложением ────────────────────────
    // openLocalFile возвращает false, если открыть нечем — показываем snackbar.
    LaunchedEffect(uiState.attachmentToOpenPath, uiState.attachmentToOpenMimeType) {
        // A null path means there is nothing to open. The effect still reruns whenever either key
        // changes.
        val path = uiState.attachmentToOpenPath ?: return@LaunchedEffect
        val uri = chatMediaContentUri(context, File(path))
        val chooserTitle = context.getString(R.string.chatdetail_open_file_chooser_title)
        // When no app can take the file, the snackbar suspends this coroutine until it closes, and
        // only then is the request consumed.
        if (!context.openLocalFile(uri, uiState.attachmentToOpenMimeType, chooserTitle)) {
            snackbarHostState.showSnackbar(context.getString(R.string.chatdetail_open_file_failed))
        }
        // Consumed after every attempt, so the same path can be requested and opened again later.
        model.consumeAttachmentOpen()
    }

    // ── Запоминаем сообщение, открытое в полноэкранном просмотре ──────────
    LaunchedEffect(uiState.mediaViewerTargetMessageId) {
        // Only non-null targets are stored, so closing the viewer keeps the last viewed message
        // id.
        val target = uiState.mediaViewerTargetMessageId
        if (target != null) {
            latestViewedMediaMessageId = target
        }
    }

    // Scrolls to pendingAnchorMessageId once that message is among the loaded messages. On
    // success, anchorFromMediaViewer decides which holder gets the highlight. On success and on a
    // miss alike, the pending id is cleared so the effect stops.
    ChatMediaAnchorScrollEffect(
        pendingAnchorMessageId,
        uiState.messages,
        listState,
        { messageId ->
            if (anchorFromMediaViewer) {
                highlightedMediaMessageId = messageId
            } else {
                jumpHighlightedMessageId = messageId
            }
            pendingAnchorMessageId = null
        },
        { messageId ->
            model.log.i("ChatDetail", "event=anchor_missing message_id=$messageId")
            pendingAnchorMessageId = null
        },
        uiState.firstUnreadMessageId,
    )
    // Second anchor effect, for search results. consumeSearchScrollTarget is its found callback,
    // and the highlight comes from searchHighlightMessageId instead of a local timer.
    ChatMediaAnchorScrollEffect(
        uiState.searchScrollTargetMessageId,
        uiState.messages,
        listState,
        { model.consumeSearchScrollTarget() },
        firstUnreadMessageId = uiState.firstUnreadMessageId,
    )

    // Подсветка снимается через 2.5 с
    LaunchedEffect(highlightedMediaMessageId) {
        // A new id restarts the effect and cancels the pending delay, so each new highlight gets
        // the full 2500 ms.
        if (highlightedMediaMessageId != null) {
            delay(2500L)
            highlightedMediaMessageId = null
        }
    }
    // The same 2500 ms timer, for quote and link jumps.
    LaunchedEffect(jumpHighlightedMessageId) {
        if (jumpHighlightedMessageId != null) {
            delay(2500L)
            jumpHighlightedMessageId = null
        }
    }

    // Hands the loaded messages, the current user and this list state to the tracker, which
    // reports to markReactionViewsForMessages.
    ChatReactionViewTracker(
        uiState.messages,
        uiState.currentUserId,
        listState,
        model::markReactionViewsForMessages,
    )

    // Back сначала закрывает локальный UI-стейт, а не весь экран.
    BackHandler(enabled = selectedCount > 0) {
        // Among these four handlers, the enabled one composed last takes priority. Back therefore
        // closes the location picker first, then search, then members, then the selection.
        model.clearMessageSelection()
    }
    BackHandler(enabled = uiState.showMembers) {
        model.hideMembers()
    }
    BackHandler(enabled = uiState.searchActive) {
        model.closeSearch()
    }
    BackHandler(enabled = showLocationPicker) {
        showLocationPicker = false
    }

    val lifecycleOwner = LocalLifecycleOwner.current

    // Only logs start and stop events for the room. The observer is registered again when the room
    // or lifecycle owner changes, and removed on dispose so observers do not pile up.
    DisposableEffect(uiState.roomId, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START || event == Lifecycle.Event.ON_STOP) {
                model.log.i("ChatDetailScreen", "event=lifecycle state=${event.name} room_id=${uiState.roomId}")
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // The open room for push suppression and the screen's visible flag (read receipts), per resume.
    val chatState = model.uiState.collectAsState()
    // Passing the collected State instead of the uiState snapshot lets the lifecycle callbacks
    // read the value that is current when each event fires.
    DisposableEffect(uiState.roomId, lifecycleOwner) { observeChatLifecycle(lifecycleOwner, model, context, chatState) }

    Box(
        Modifier
            .fillMaxSize()
            .background(colors.scaffold)
    ) {
        // True only for room type group. It is passed to the shared screen for group-specific
        // rendering.
        val isGroup = uiState.roomType == "group"
        // The round video player instance is requested only while a round video is active.
        // Otherwise null is passed.
        val roundVideoPlayer = if (uiState.roundVideoActiveId != null) model.roundVideoPlayerInstance() else null
        // Фон чата: пресет, цвет или изображение с сервера.
        val wallpaperSpec = ChatWallpaperPresets.resolve(
            chatColors,
            uiState.wallpaperPresetId,
            uiState.wallpaperColor,
            uiState.wallpaperImageUrl,
        )

        // Positional call into the shared chat screen. Argument order must match its parameter
        // list exactly, because no names are used and many neighbouring lambdas have the same
        // type.
        ru.selnenor.chat.ui.screen.ChatDetailScreen(
            uiState,
            chatColors,
            listState,
            { model.loadMoreMessages() },
            onBack,
            { model.setMessageText(it) },
            {
                // The keyboard is hidden before sending. Opening the send options below does not hide it.
                keyboardController?.hide()
                model.sendMessage()
            },
            { openSendOptionsIfReady(model, mutableStateOf(uiState)) },
            { mediaPickerKind = MediaPickerKind.Image },
            { mediaPickerKind = MediaPickerKind.Video },
            { filePicker.launch("*/*") },
            openCamera,
            { uris ->
                keyboardController?.hide()
                model.addToAttachmentComposer(uris)
            },
            { msg ->
                model.log.i("ChatDetail", "event=context_menu_show message_id=" + msg.id)
                // Logs the message id, then asks the model to show the context menu for that
                // message.
                model.showContextMenu(msg)
            },
            model::toggleMessageSelection,
            { msgId, emoji ->
                model.log.i("ChatDetail", "event=reaction_add message_id=$msgId emoji=$emoji")
                model.addReaction(msgId, emoji)
            },
            { msgId, emoji ->
                model.log.i("ChatDetail", "event=reaction_remove message_id=$msgId emoji=$emoji")
                model.removeReaction(msgId, emoji)
            },
            { messageId, pollId, optionIds ->
                model.log.i(
                    "ChatDetail",
                    "event=poll_vote message_id=$messageId poll_id=$pollId options=" + optionIds.size
                )
                model.votePoll(messageId, pollId, optionIds)
            },
            { question, options, multiple ->
                model.log.i("ChatDetail", "event=poll_create options=" + options.size + " multiple=" + multiple)
                model.createPoll(question, options, multiple)
            },
            { messageId, checklistId, itemId, checked ->
                model.log.i(
                    "ChatDetail",
                    "event=checklist_toggle message_id=$messageId checklist_id=$checklistId item_id=$itemId checked=$checked"
                )
                model.toggleChecklistItem(messageId, checklistId, itemId, checked)
            },
            { title, items ->
                model.log.i("ChatDetail", "event=checklist_create items=" + items.size)
                model.createChecklist(title, items)
            },
            {
                model.log.i("ChatDetail", "event=location_picker_open")
                showLocationPicker = true
            },
            { model.clearReply() },
            { model.cancelEditMessage() },
            { model.clearAttachmentDraft() },
            { model.setAttachmentComposerCaption(it) },
            { model.removeAttachmentComposerItem(it) },
            { multiMediaPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) },
            { model.sendAttachmentComposer() },
            { model.openSendOptionsSheet() },
            { model.clearAttachmentComposer() },
            { member -> model.applyMention(member) },
            { showDeleteConfirm = true },
            {
                // Forwards the current selection, then clears it. The ids are copied into a list
                // before the selection is cleared.
                onForwardMessages(uiState.roomId, uiState.selectedMessageIds.toList())
                model.clearMessageSelection()
            },
            { model.clearMessageSelection() },
            { model.showMembers() },
            { userId, name ->
                model.log.iNow(
                    "ChatDetail",
                    "event=open_user_profile source=toolbar target_user_id_prefix=" + userId.take(8),
                    "Y"
                )
                onOpenUserProfile(userId, name)
            },
            { calleeId, calleeName, callType -> model.callViaMember(calleeId, calleeName, callType) },
            {
                model.log.i("ChatDetail", "event=room_call_start type=audio")
                // Starts a room-wide audio call, with the room title as the title and the current
                // user id as the last argument.
                onStartCall(uiState.roomId, uiState.chatTitle, "audio", uiState.currentUserId)
            },
            { onJoinGroupCall(model, onStartCall, chatState) },
            {
                // Both mute entries open the same options dialog and differ only in the extended
                // flag.
                muteOptionsExtended = false
                showMuteOptions = true
            },
            {
                muteOptionsExtended = true
                showMuteOptions = true
            },
            { model.updateNotificationLevel("mentions") },
            { model.muteRoom("forever") },
            onUnmute,
            { showClearHistoryConfirm = true },
            { showLeaveConfirm = true },
            false,
            { model.acceptRoom() },
            { model.declineRoom() },
            { messageId ->
                anchorFromMediaViewer = false
                // Marks the jump as not coming from the media viewer, so the anchor effect puts
                // the highlight on the jump holder.
                pendingAnchorMessageId = messageId
            },
            { msg -> model.pinMessage(msg.id) },
            { msg -> model.unpinMessage(msg.id) },
            model::hideContextMenu,
            { msg ->
                model.log.i("ChatDetail", "event=reply_set message_id=" + msg.id)
                model.setReplyingTo(msg)
            },
            { msg ->
                clipboardManager.setText(AnnotatedString(msg.content))
                model.log.i(
                    "ChatDetail",
                    "event=message_copy message_id=" + msg.id + " length=" + msg.content.length
                )
            },
            { msg ->
                model.log.i("ChatDetail", "event=delete_request message_id=" + msg.id)
                // Deleting from the context menu starts a one-message selection, so the delete
                // dialog, which works on the selection, is reused.
                model.startMessageSelection(msg.id)
                showDeleteConfirm = true
            },
            { msg -> model.retryFailedMessage(msg.id) },
            { msg -> model.deleteFailedMessage(msg.id) },
            { msg ->
                model.log.i("ChatDetail", "event=edit_request message_id=" + msg.id)
                model.startEditMessage(msg)
            },
            { msg ->
                if (msg.senderId == uiState.currentUserId) {
                    // This delete path acts only on the user's own messages. Taps on other
                    // senders' messages are ignored.
                    model.startMessageSelection(msg.id)
                    showDeleteConfirm = true
                }
            },
            { msg ->
                model.log.i("ChatDetail", "event=forward_request message_id=" + msg.id)
                onForwardMessages(uiState.roomId, listOf(msg.id))
            },
            { msg ->
                val messageId = msg.replyTo?.messageId
                // Quotes without a target message id do nothing.
                if (messageId != null) {
                    model.log.i("ChatDetail", "event=reply_quote_jump target_id=$messageId from_id=" + msg.id)
                    anchorFromMediaViewer = false
                    pendingAnchorMessageId = messageId
                }
            },
            null,
            null,
            { msg ->
                if (selectedCount > 0) {
                    // In selection mode a tap toggles selection instead of opening the attachment.
                    model.toggleMessageSelection(msg.id)
                } else {
                    model.openMessageAttachment(msg)
                }
            },
            { model.ensureInlineMediaPreview(it) },
            { model.startMediaDownload(it) },
            { model.cancelMediaDownload(it) },
            isGroup,
            { userId ->
                if (selectedCount == 0) {
                    // The name comes from the member list and is empty when the sender is not a
                    // current member. Only the first 8 characters of the id are logged.
                    val name = uiState.members.firstOrNull { it.userId == userId }?.name.orEmpty()
                    model.log.iNow(
                        "ChatDetail",
                        "event=open_user_profile source=message target_user_id_prefix=" + userId.take(8),
                        "Y"
                    )
                    onOpenUserProfile(userId, name)
                }
            },
            { message, row, column ->
                val button = message.replyMarkup?.inlineKeyboard?.getOrNull(row)?.getOrNull(column)
                if (button != null) {
                    val url = button.url
                    // Selection mode wins over the button. After that, a url opens externally
                    // before callback data is checked, so a button with both only opens the url.
                    if (selectedCount > 0) {
                        model.toggleMessageSelection(message.id)
                    } else if (url != null) {
                        context.openExternalUrl(url)
                    } else if (button.callbackData != null) {
                        model.sendCallbackQuery(message.senderId, message.id, message.roomId, button.callbackData!!)
                    }
                }
            },
            { messageId -> messageId == highlightedMediaMessageId },
            { messageId ->
                messageId == uiState.searchHighlightMessageId || messageId == jumpHighlightedMessageId
            },
            false,
            0,
            null,
            false,
            {},
            {
                // Scrolls to index 0 in the background and tells the model at once that the user
                // moved the list.
                coroutineScope.launch { listState.animateScrollToItem(0) }
                model.markUserScrolledChat()
            },
            false,
            {
                // Sheets and dialogs are passed as slots, so the shared screen decides where to
                // draw them. Their visibility flags stay here and change through the setter
                // lambdas.
                ChatDetailSheets(
                    model,
                    uiState,
                    keyboardController,
                    colors,
                    chatColors,
                    isGroupAdmin,
                    muteState,
                    onOpenUserProfile,
                    context,
                    showMuteOptions,
                    { showMuteOptions = it },
                    showGroupEdit,
                    { showGroupEdit = it },
                    showChatMenu,
                    { showChatMenu = it },
                    mediaPickerKind,
                    { mediaPickerKind = it },
                )
            },
            {
                ChatDetailDialogs(
                    model,
                    chatColors,
                    muteState,
                    onUnmute,
                    selectedCount,
                    allSelectedOwn,
                    hasForeignSelected,
                    peerTitle,
                    onOpenMedia,
                    colors,
                    showTranslateSettings,
                    { showTranslateSettings = it },
                    uiState,
                    showClearHistoryConfirm,
                    { showClearHistoryConfirm = it },
                    showLeaveConfirm,
                    { showLeaveConfirm = it },
                    showMuteOptions,
                    { showMuteOptions = it },
                    muteOptionsExtended,
                    showDeleteConfirm,
                    { showDeleteConfirm = it },
                )
            },
            {
                // The viewer gets setters for the last viewed id, the anchor-source flag and the
                // pending anchor. This is how it scrolls the list back to a message and marks the
                // highlight as coming from media.
                ChatDetailMediaViewer(
                    model,
                    context,
                    peerTitle,
                    { latestViewedMediaMessageId = it },
                    { anchorFromMediaViewer = it },
                    { pendingAnchorMessageId = it },
                    uiState,
                )
            },
            {
                // Баннер запланированных сообщений над лентой.
                ScheduledMessagesBanner(uiState.scheduledMessages.size, { model.openScheduledSheet() })
            },
            { msg -> model.log.i("ChatLayoutFx", msg) },
            { msg -> model.logUnreadDivider(msg) },
            { model.dismissUnreadDivider() },
            { model.markUserScrolledChat() },
            { index, offset -> model.persistScrollPosition(index, offset) },
            { model.startVoiceRecording() },
            { model.cancelVoiceRecording() },
            { model.lockVoiceRecording() },
            { model.finishVoiceRecording() },
            { model.stopVoiceRecordingToPreview() },
            { model.playPauseVoiceDraft() },
            { model.discardVoiceDraft() },
            { model.sendVoiceDraft() },
            { msg -> model.toggleVoicePlayback(msg) },
            { _ -> model.cycleVoicePlaybackSpeed() },
            { msg -> model.transcribeVoiceMessage(msg) },
            { voicePlayerPositionMs.value },
            { model.toggleVideoNoteMode() },
            { model.startVideoNote() },
            { model.cancelVideoNote() },
            { model.finishVideoNote() },
            { owner, provider -> model.bindVideoNotePreview(owner, provider) },
            roundVideoPlayer,
            { id -> model.onRoundVideoVisible(id) },
            { model.tapRoundVideo(it) },
            { roundVideoPositionMs.value },
            { msg -> model.translateMessage(msg) },
            { msg -> model.hideTranslation(msg.id) },
            { model.toggleTranslateAll() },
            { showTranslateSettings = true },
            true,
            wallpaperSpec,
            { onOpenChatWallpaper(uiState.roomId) },
            true,
            {
                // Launched in the composable's scope, passing SHORTCUT_ICON_PX and the chat
                // colours for the icon.
                coroutineScope.launch {
                    model.pinChatShortcut(context, uiState.roomId, uiState.chatTitle, SHORTCUT_ICON_PX, chatColors)
                }
            },
            true,
            true,
            { model.openSearch() },
            { model.onSearchQueryChange(it) },
            { model.searchNext() },
            { model.searchPrev() },
            { model.closeSearch() },
            { query, offset -> model.gifSearch(query, offset) },
            { offset -> model.gifTrending(offset) },
            { gif ->
                model.log.i("ChatDetail", "event=gif_picked gif_id=" + gif.id)
                model.sendGif(gif)
            },
            { assetPath ->
                model.log.i("ChatDetail", "event=sticker_picked asset=$assetPath")
                model.sendSticker(assetPath)
            },
        )

        // Drawn after the chat screen so it sits on top, at the bottom centre and above the
        // navigation bar.
        SnackbarHost(
            snackbarHostState,
            Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding(),
        )

        // ── Location picker overlay ────────────────────────────────────────────
        if (showLocationPicker) {
            // Covers the screen as the last child. Sending closes it, and back is handled by the
            // handler above.
            LocationPickerScreen(
                { showLocationPicker = false },
                { latitude, longitude, snapshot ->
                    model.sendLocation(latitude, longitude, snapshot)
                    showLocationPicker = false
                },
            )
        }
    }
}

/**
 * Picks the tap action in this order: toggle selection while selecting; open geo messages that
 * have coordinates in a maps app; for images and videos whose download failed, show a notice
 * instead; open everything else through the model. A geo message without coordinates falls through
 * to the last branch.
 */
private fun onMessageTapped(selectedCount: Int, model: ChatDetailViewModel, context: android.content.Context, scope: CoroutineScope, state: State<BaseChatDetailUiState>, snackbarHostState: SnackbarHostState, message: Message) {
    when {
        selectedCount > 0 -> {
            model.toggleMessageSelection(message.id)
        }
        message.mediaType == "geo" && message.geo != null -> {
            val geo = message.geo!!
            openGeoInMaps(context, geo.latitude, geo.longitude, geo.title)
        }
        message.mediaType == "image" || message.mediaType == "video" -> {
            // The failed-download set is read from the State at tap time, not from a snapshot.
            if (message.id in state.value.mediaDownloadFailed)
                scope.launch { showMediaUnavailable(snackbarHostState, context) }
            else model.openAttachment(message)
        }
        else -> {
            model.openAttachment(message)
        }
    }
}

/**
 * Opens a profile only outside selection mode, and only for a sender found among the loaded
 * messages who is neither the current user nor a bot. The name falls back to empty.
 */
private fun onSenderClick(selectedCount: Int, model: ChatDetailViewModel, onOpenAlbum: (String, String) -> Unit, state: State<BaseChatDetailUiState>, senderId: String) {
    if (selectedCount == 0) {
        val message = state.value.messages.find { it.senderId == senderId }
        if (message != null && senderId != state.value.currentUserId && !message.isBot) {
            model.log.iNow("ChatDetail", "event=open_user_profile source=bubble target_user_id_prefix=${senderId.take(8)}", "Y")
            onOpenAlbum(senderId, message.senderName ?: "")
        }
    }
}

/**
 * The scroll is launched and the log is written right away, without waiting for the animation to
 * finish.
 */
private fun onJumpToBottom(scope: CoroutineScope, model: ChatDetailViewModel, listState: LazyListState, state: State<BaseChatDetailUiState>) {
    scope.launch { scrollListToStart(listState) }
    model.log.i("ChatDetail", "event=jump_to_bottom_tapped room_id=${state.value.roomId}")
}

private fun onTranslateClick(model: ChatDetailViewModel, state: State<BaseChatDetailUiState>, message: Message) {
    // A hidden translation is shown again only if its text is already loaded. Otherwise a new
    // translation is requested: a hidden id with no cached text goes to translateMessage.
    val hidesAlreadyLoaded = state.value.hiddenTranslationIds.contains(message.id)
        && state.value.translationsByMessageId.containsKey(message.id)
    if (hidesAlreadyLoaded) model.showTranslation(message.id)
    else model.translateMessage(message)
}

private fun onRoomSelected(onOpenRoom: (String) -> Unit, state: State<BaseChatDetailUiState>) {
    onOpenRoom(state.value.roomId)
}

/**
 * Converts the theme colours to ARGB ints so the icon can be drawn off the main thread, and sends
 * notices to the snackbar through the given scope.
 */
private fun onCreateShortcut(context: android.content.Context, scope: CoroutineScope, colors: ru.selnenor.chat.ui.theme.ChatUiColors, state: State<BaseChatDetailUiState>, model: ChatDetailViewModel, snackbarHostState: SnackbarHostState) {
    createChatShortcut(
        context = context, scope = scope, baseUrl = BackendUrlSetting.resolve("https://api.app.example/"),
        roomId = state.value.roomId, title = state.value.chatTitle,
        avatarUrl = state.value.roomAvatarUrl,
        primaryColor = colors.primary.toArgb(), accentColor = colors.accent.toArgb(),
        log = { model.log.iNow("ChatDetail", it, "Y") },
        showNotice = { onShortcutNotice(scope, snackbarHostState, it) },
    )
}

/**
 * Launched so that a caller outside a coroutine can show a suspending snackbar.
 */
private fun onShortcutNotice(scope: CoroutineScope, snackbarHostState: SnackbarHostState, message: String) {
    scope.launch { showMessage(snackbarHostState, message) }
}

/**
 * Closes the picker first, then logs the coordinates and creates the location with the captured
 * map image file.
 */
private fun onLocationSnapshot(model: ChatDetailViewModel, showLocationPicker: MutableState<Boolean>, latitude: Double, longitude: Double, captured: File) {
    showLocationPicker.value = false
    model.log.iNow("ChatDetail", "event=location_send lat=$latitude lng=$longitude", "Y")
    model.createLocation(latitude, longitude, "", captured)
}

/**
 * Builds a geo uri and adds the encoded label to the query when the label is not blank. For
 * example, latitude 55.7 and longitude 37.6 with label Home give geo:55.7,37.6?q=55.7,37.6(Home).
 * If no app accepts it, a web map link with longitude before latitude is tried, and a failure
 * there is ignored.
 */
private fun openGeoInMaps(context: android.content.Context, latitude: Double, longitude: Double, label: String?) {
    val uri = if (!label.isNullOrBlank()) Uri.parse("geo:${latitude},${longitude}?q=${latitude},${longitude}(${Uri.encode(label)})")
    else Uri.parse("geo:${latitude},${longitude}?q=${latitude},${longitude}")
    if (runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }.isFailure) {
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://yandex.ru/maps/?pt=$longitude,$latitude&z=16&l=map"))) }
    }
}

/**
 * Открыть первую ссылку в тексте во внешнем браузере.
 */
internal fun openFirstUrlExternally(context: Context, text: String) {
    // Returns without doing anything when the text contains no link.
    val url = ChatLinkUtils.firstUrlIn(text) ?: return
    context.openExternalUrl(url)
}

/**
 * Pins a launcher shortcut that reopens this chat in MainActivity. The checks run on the caller's
 * thread, and the icon load and pin request run in the given scope.
 */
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
    // A blank room id cannot form a shortcut id or an intent, so nothing is done and nothing is
    // shown.
    if (roomId.isBlank()) return
    // On launchers without pin support, the user sees a notice, the event is logged, and nothing
    // is launched.
    if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
        showNotice(context.getString(ru.selnenor.R.string.chatdetail_shortcut_unsupported))
        log("event=create_shortcut_unsupported room_id=$roomId")
        return
    }

    // A blank title uses the generic chat title for the labels, while the intent below still
    // carries the raw title.
    val displayTitle = title.trim().ifBlank { context.getString(ru.selnenor.R.string.screen_chat_title) }
    // The shortcut id depends only on the room, so pinning the same chat again uses the same id.
    val shortcutId = "chat_${roomId}"
    log(
        "event=create_shortcut_requested room_id=$roomId " +
            "has_avatar=${!avatarUrl.isNullOrBlank()}",
    )

    scope.launch {
        // The icon, built from the avatar url, the label and the two colours against baseUrl, is
        // loaded on the IO dispatcher. Building and pinning then continue on the scope's
        // dispatcher.
        val iconBitmap = withContext(Dispatchers.IO) {
            loadChatShortcutBitmap(
                avatarUrl = avatarUrl,
                label = displayTitle,
                primaryColor = primaryColor,
                accentColor = accentColor,
                context = context,
                baseUrl = baseUrl,
            )
        }
        // The extras carry the room id, the name and an open-source marker, for MainActivity to
        // read when the shortcut is used.
        val shortcutIntent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            putExtra("extra_chat_room_id", roomId)
            putExtra("extra_chat_room_name", title)
            putExtra("extra_open_source", "shortcut")
        }
        // The short label is cut to 40 characters and the long label to 60. The icon is an
        // adaptive bitmap.
        val shortcut = ShortcutInfoCompat.Builder(context, shortcutId)
            .setShortLabel(displayTitle.take(40))
            .setLongLabel(displayTitle.take(60))
            .setIcon(IconCompat.createWithAdaptiveBitmap(iconBitmap))
            .setIntent(shortcutIntent)
            .build()

        // A thrown error is caught and logged with its class name. The pin request is made without
        // a result callback.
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
