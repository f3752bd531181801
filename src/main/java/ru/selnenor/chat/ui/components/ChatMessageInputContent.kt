/*
 * Renders the chat composer as one composable column: mention suggestions, then a text input row,
 * a voice-recording bar, a voice-draft preview bar or a video-note camera bar, and finally the
 * emoji, GIF and sticker panel. The class receives every value and callback from its caller and
 * decides in invoke() which of these blocks to show from the flags isRecording,
 * isRecordingVideoNote and voiceDraftActive. Panel visibility and the text field value live in
 * MutableState objects owned by the caller, so typing in the field and inserting emoji at the
 * caret act on the same value. In the input row, the round trailing button sends when there is
 * something to send; otherwise it becomes a record button that requests microphone or camera
 * permissions before it calls the start callbacks.
 */
package ru.selnenor.chat.ui.components

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Preview
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeChild
import ru.selnenor.chat.core.model.ChatMember
import ru.selnenor.chat.core.model.GifItem
import ru.selnenor.chat.core.model.GifPage
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * The class keeps no state of its own. It only reads constructor values. The two MutableState
 * parameters, panelVisibleDelegate and textFieldValueDelegate, belong to the caller, so writes
 * made through them inside this composer reach the caller directly and are not copied into a local
 * state.
 */
internal class ChatMessageInputContent(
    private val mentionSuggestions: List<ChatMember>,
    internal val colors: ChatUiColors,
    private val isRecording: Boolean,
    private val isRecordingVideoNote: Boolean,
    private val voiceDraftActive: Boolean,
    private val inputHazeState: HazeState?,
    private val composerBg: Color,
    private val onVideoNotePreviewReady: (LifecycleOwner, Preview.SurfaceProvider) -> Unit,
    private val panelHeightDp: Dp,
    private val insertEmojiAtCursor: (String) -> Unit,
    private val backspaceAtCursor: () -> Unit,
    private val gifSearch: suspend (query: String, offset: Int) -> Result<GifPage>,
    private val gifTrending: suspend (offset: Int) -> Result<GifPage>,
    private val onGifPicked: (GifItem) -> Unit,
    private val onStickerPicked: (String) -> Unit,
    private val onMentionSelected: (ChatMember) -> Unit,
    internal val editingMessage: Message?,
    internal val replyingTo: Message?,
    internal val onCancelEdit: () -> Unit,
    internal val onClearReply: () -> Unit,
    internal val onEmojiButtonClick: () -> Unit,
    internal val inputFocusRequester: FocusRequester,
    internal val imeAction: ImeAction,
    internal val text: String,
    internal val onTextChange: (String) -> Unit,
    internal val inputMaxLines: Int,
    internal val inputMinLines: Int,
    internal val fieldInteractionSource: MutableInteractionSource,
    internal val onAttachClick: () -> Unit,
    internal val hasAttachmentDraft: Boolean,
    internal val isSending: Boolean,
    internal val onSendLongPress: () -> Unit,
    internal val onSend: () -> Unit,
    internal val onStartRecording: () -> Unit,
    internal val onLockRecording: () -> Unit,
    internal val onStartVideoNote: () -> Unit,
    internal val isVideoNoteMode: Boolean,
    internal val onToggleVideoNoteMode: () -> Unit,
    private val panelVisibleDelegate: MutableState<Boolean>,
    /** Значение текстового поля. */
    private val textFieldValueDelegate: MutableState<TextFieldValue>,
    /** Текст подсказки при пустом поле. */
    internal val inputPlaceholder: String,
    private val isRecordingLocked: Boolean,
    private val recordingDurationMs: Long,
    private val onCancelRecording: () -> Unit,
    private val onStopRecordingToPreview: () -> Unit,
    private val onFinishRecording: () -> Unit,
    /** Отмена превью голосового черновика. */
    private val onDiscardVoiceDraft: () -> Unit,
    /** Отправка голосового черновика. */
    private val onSendVoiceDraft: () -> Unit,
    /** Play / pause для превью при активном [voiceDraftActive]. */
    private val onPlayPauseVoiceDraft: () -> Unit,
    /** Длительность черновика (мс) для строки превью. */
    private val voiceDraftDurationMs: Long,
    /** Превью сейчас проигрывается. */
    private val voiceDraftIsPlaying: Boolean,
    private val videoNoteMaxDurationSec: Int,
    private val videoNoteDurationMs: Long,
    private val onCancelVideoNote: () -> Unit,
    private val onFinishVideoNote: () -> Unit,
) {
    // As an operator, invoke lets an instance be called like a composable function. Its blocks are
    // stacked top to bottom in the order they are declared.
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier,
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            // Suggestions depend only on the list being non-empty. They still show while a
            // recording, a video note or a voice draft is active.
            if (mentionSuggestions.isNotEmpty()) {
                // Elevation lifts the suggestion list above the content behind it.
                Surface(
                    color = colors.dialogBg,
                    tonalElevation = 4.dp,
                    shadowElevation = 4.dp,
                ) {
                    // onMentionSelected is passed on unchanged. Inserting the chosen mention into
                    // the text is up to the caller.
                    ChatMessageInputSuggestionsContent(mentionSuggestions, onMentionSelected, colors)
                }
            }
            // The text row shows only when all three flags are false. For example, once a
            // recording is stopped to preview, voiceDraftActive is true and isRecording is false,
            // so this row hides and the draft bar below shows instead.
            if (!isRecording && !isRecordingVideoNote && !voiceDraftActive) {
                // With a HazeState, the surface is transparent and clipped to the same 24dp shape,
                // and the blurred backdrop supplies the background: a 24dp blur with composerBg
                // tinted at 0.62 alpha, and a 0.95 alpha fallback tint where Haze cannot blur.
                // Without a HazeState, the surface is simply filled with composerBg.
                // systemGestureExclusion keeps touches near the screen edges over this surface
                // away from system gestures.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .systemGestureExclusion()
                        .then(
                            if (inputHazeState != null) Modifier
                                .clip(RoundedCornerShape(24.dp))
                                .hazeChild(
                                    state = inputHazeState,
                                    style = HazeStyle(
                                        backgroundColor = composerBg,
                                        tints = listOf(
                                            HazeTint(composerBg.copy(alpha = 0.62f)),
                                        ),
                                        blurRadius = 24.dp,
                                        noiseFactor = 0.0f,
                                        fallbackTint = HazeTint(composerBg.copy(alpha = 0.95f)),
                                    ),
                                )
                            else Modifier,
                        ),
                    shape = RoundedCornerShape(24.dp),
                    color = if (inputHazeState != null) Color.Transparent else composerBg,
                ) {
                    // The arguments are positional, so their order must match the parameter list
                    // of ChatMessageInputFieldContent exactly. The two MutableState holders are
                    // passed as they are, so the field writes straight back into the caller's
                    // state.
                    ChatMessageInputFieldContent(
                        editingMessage, colors, replyingTo, onCancelEdit, onClearReply, onEmojiButtonClick,
                        inputFocusRequester, imeAction, text, onTextChange, inputMaxLines, inputMinLines,
                        fieldInteractionSource, onAttachClick, hasAttachmentDraft, isSending, onSendLongPress,
                        onSend, onStartRecording, onLockRecording, onStartVideoNote, isVideoNoteMode,
                        onToggleVideoNoteMode, panelVisibleDelegate, textFieldValueDelegate, inputPlaceholder,
                    )
                }
            }
            // The recording bar depends on isRecording alone. It uses the outlined surfaceVariant
            // style that the draft and video-note bars share.
            if (isRecording) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .border(
                            width = 1.dp,
                            color = colors.primary.copy(alpha = 0.15f),
                            shape = RoundedCornerShape(24.dp),
                        )
                        .systemGestureExclusion(),
                    shape = RoundedCornerShape(24.dp),
                    color = colors.surfaceVariant,
                    tonalElevation = 2.dp,
                ) {
                    // isRecordingLocked and recordingDurationMs change only what the recording bar
                    // shows. The three callbacks are handed through untouched.
                    ChatMessageInputRecordingContent(isRecordingLocked, colors, recordingDurationMs, onCancelRecording, onStopRecordingToPreview, onFinishRecording)
                }
            }
            // Requiring !isRecording means that while a new recording runs, only the recording bar
            // shows, even if a previous draft is still flagged active. Unlike the other two bars,
            // this one has no systemGestureExclusion.
            if (voiceDraftActive && !isRecording) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .border(
                            width = 1.dp,
                            color = colors.primary.copy(alpha = 0.15f),
                            shape = RoundedCornerShape(24.dp),
                        ),
                    shape = RoundedCornerShape(24.dp),
                    color = colors.surfaceVariant,
                    tonalElevation = 2.dp,
                ) {
                    ChatMessageInputVoiceDraftContent(onDiscardVoiceDraft, onSendVoiceDraft, colors, onPlayPauseVoiceDraft, voiceDraftDurationMs, voiceDraftIsPlaying)
                }
            }
            if (isRecordingVideoNote) {
                // The lifecycle owner and context are read inside this branch, so they are only
                // resolved while a video note is being recorded.
                val owner = LocalLifecycleOwner.current
                val context = LocalContext.current
                // The PreviewView is remembered inside the if-block. Leaving video-note recording
                // drops it, and starting again creates a new view. FILL_CENTER crops the camera
                // frame to fill the view. COMPATIBLE mode makes CameraX draw into a TextureView,
                // which can be clipped and transformed like ordinary view content.
                val preview = remember {
                    PreviewView(context).apply {
                        scaleType = PreviewView.ScaleType.FILL_CENTER
                        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                    }
                }
                // Keyed on Unit, this effect runs once each time the branch enters composition. It
                // hands the lifecycle owner and the view's surface provider to the caller, which
                // binds the camera. The effect does not run again if the owner changes while the
                // branch stays composed.
                LaunchedEffect(Unit) {
                    onVideoNotePreviewReady(owner, preview.surfaceProvider)
                }
                // The surface has the same outline, shape and gesture exclusion as the recording
                // bar, so switching between the two bars keeps the layout steady.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .border(
                            width = 1.dp,
                            color = colors.primary.copy(alpha = 0.15f),
                            shape = RoundedCornerShape(24.dp),
                        )
                        .systemGestureExclusion(),
                    shape = RoundedCornerShape(24.dp),
                    color = colors.surfaceVariant,
                    tonalElevation = 2.dp,
                ) {
                    // The remembered PreviewView is passed in so the video-note content can host
                    // the camera frames next to the duration and its limit.
                    ChatMessageInputVideoNoteContent(preview, videoNoteMaxDurationSec, videoNoteDurationMs, colors, onCancelVideoNote, onFinishVideoNote)
                }
            }
            // The panel is hidden during both kinds of recording but not during a voice draft. If
            // panelVisibleDelegate is still true, the panel can sit under the draft bar.
            if (panelVisibleDelegate.value && !isRecording && !isRecordingVideoNote) {
                // The panel height is fixed by panelHeightDp. Picked emoji and backspace go
                // through the caret-aware callbacks that act on the shared text value, and
                // gifTrending is what the panel receives as loadGifPage.
                ChatInputPanel(
                    height = panelHeightDp,
                    colors = colors,
                    onEmojiPicked = insertEmojiAtCursor,
                    onBackspace = backspaceAtCursor,
                    searchGifs = gifSearch,
                    loadGifPage = gifTrending,
                    onGifPicked = onGifPicked,
                    onStickerPicked = onStickerPicked,
                )
            }
        }
    }
}

/**
 * Shows one full-width text button per member, in list order. Each button's click passes back the
 * member captured for that button.
 */
@Composable
private fun ChatMessageInputSuggestionsContent(
    mentionSuggestions: List<ChatMember>,
    onMentionSelected: (ChatMember) -> Unit,
    colors: ChatUiColors,
) {
    Column(Modifier.fillMaxWidth()) {
        // The label falls back from a non-empty username to the name, and then to the email when
        // the name is empty. For example, a null username and an empty name give "@" followed by
        // the email.
        for (m in mentionSuggestions) {
            TextButton(onClick = { onMentionSelected(m) }, modifier = Modifier.fillMaxWidth()) {
                // The token the mention puts in the text is shown with an @ prefix: the username,
                // else the name. The whole member is passed back on tap, not just the text.
                Text("@" + (m.username?.takeIf { it.isNotEmpty() } ?: m.name.ifEmpty { m.email }), color = colors.textPrimary)
            }
        }
    }
}

/**
 * The input row with the edit and reply bars above it: emoji toggle, text field, attach button,
 * and a send button that becomes the voice / video-note record button while there is nothing to
 * send. The text field edits [textFieldValueState], shared with the owner, so emoji insertion at
 * the caret and typing see the same value.
 */
@Composable
private fun ChatMessageInputFieldContent(
    editingMessage: Message?,
    colors: ChatUiColors,
    replyingTo: Message?,
    onCancelEdit: () -> Unit,
    onClearReply: () -> Unit,
    onEmojiButtonClick: () -> Unit,
    inputFocusRequester: FocusRequester,
    imeAction: ImeAction,
    text: String,
    onTextChange: (String) -> Unit,
    inputMaxLines: Int,
    inputMinLines: Int,
    fieldInteractionSource: MutableInteractionSource,
    onAttachClick: () -> Unit,
    hasAttachmentDraft: Boolean,
    isSending: Boolean,
    onSendLongPress: () -> Unit,
    onSend: () -> Unit,
    onStartRecording: () -> Unit,
    onLockRecording: () -> Unit,
    onStartVideoNote: () -> Unit,
    isVideoNoteMode: Boolean,
    onToggleVideoNoteMode: () -> Unit,
    panelVisibleState: MutableState<Boolean>,
    textFieldValueState: MutableState<TextFieldValue>,
    inputPlaceholder: String,
) {
    // The edit bar and the reply bar are independent checks, so both show, edit bar first, when
    // editingMessage and replyingTo are both non-null.
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Edit Mode Bar
        if (editingMessage != null) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text column all the width left over, so the close button
                // stays pinned at the end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.chat_input_editing),
                        style = MaterialTheme.typography.labelSmall,
                        color = colors.primary,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 11.sp,
                    )
                    // The preview is cut to 60 characters, and "..." is added only when the
                    // content is longer. A 75-character message shows its first 60 characters plus
                    // "..." (63 in all), while one of exactly 60 shows no dots. maxLines = 1 with
                    // Ellipsis can shorten it further on a narrow screen.
                    Text(
                        text = editingMessage.content.take(60) + if (editingMessage.content.length > 60) "..." else "",
                        style = MaterialTheme.typography.labelSmall,
                        color = colors.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontSize = 10.sp,
                    )
                }
                // The close button is shrunk to 24dp so the bar stays compact. Its tap only calls
                // onCancelEdit; clearing the field is left to the caller.
                IconButton(onClick = onCancelEdit, modifier = Modifier.size(24.dp)) {
                    editCancelIconContent(colors)
                }
            }
            HorizontalDivider(modifier = Modifier.padding(horizontal = 8.dp), thickness = 1.dp, color = colors.primary.copy(alpha = 0.1f))
        }

        // Reply Mode Bar
        if (replyingTo != null) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    // Only a null senderName falls back to the unknown-sender string. An empty
                    // senderName is formatted into the reply label as it is.
                    Text(
                        text = stringResource(R.string.chat_input_reply_to, replyingTo.senderName ?: stringResource(R.string.chat_unknown_sender)),
                        style = MaterialTheme.typography.labelSmall,
                        color = colors.primary,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 11.sp,
                    )
                    // The quoted reply text follows the same 60-character cut and "..." rule as
                    // the edit bar.
                    Text(
                        text = replyingTo.content.take(60) + if (replyingTo.content.length > 60) "..." else "",
                        style = MaterialTheme.typography.labelSmall,
                        color = colors.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontSize = 10.sp,
                    )
                }
                IconButton(onClick = onClearReply, modifier = Modifier.size(24.dp)) {
                    replyCancelIconContent(colors)
                }
            }
            HorizontalDivider(modifier = Modifier.padding(horizontal = 8.dp), thickness = 1.dp, color = colors.primary.copy(alpha = 0.1f))
        }

        // heightIn(min = 48.dp) keeps the row at least 48dp tall, even for a one-line field.
        // Taller multi-line input can grow it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp)
                .heightIn(min = 48.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Emoji button
            IconButton(
                onClick = onEmojiButtonClick,
                modifier = Modifier.size(42.dp),
            ) {
                // The icon reads panelVisibleState.value here, so opening or closing the panel
                // recomposes this glyph.
                emojiIconContent(colors, panelVisibleState.value)
            }

            // Input field
            val context = LocalContext.current

            // canSend is false while a send is in progress, and also when the text is blank and
            // there is no attachment draft. For example, text "   " with no attachment gives
            // false; empty text with an attachment draft gives true; any text gives false while
            // isSending is true.
            val canSend = !((text.isBlank() && !hasAttachmentDraft) || isSending)

            // This delegates to a state held by the owner, so assigning it here updates that
            // shared value and the field shows it on the next recomposition.
            var textFieldValue by textFieldValueState
            // The field shows the shared TextFieldValue, so caret and selection survive emoji
            // inserted from the panel. The onValueChange lambda is remembered with text and
            // onTextChange as keys, so it is rebuilt whenever they change and always compares
            // against the current text.
            BasicTextField(
                value = textFieldValue,
                onValueChange = remember<(TextFieldValue) -> Unit>(text, onTextChange) {
                    { newValue ->
                        textFieldValue = newValue
                        // Update the string only when it actually changes (avoid duplicate calls from cursor move)
                        if (newValue.text != text) onTextChange(newValue.text)
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(inputFocusRequester),
                textStyle = TextStyle(
                    color = colors.textPrimary,
                    fontSize = 16.sp,
                ),
                keyboardOptions = KeyboardOptions(imeAction = imeAction),
                keyboardActions = KeyboardActions(),
                maxLines = inputMaxLines,
                minLines = inputMinLines,
                interactionSource = fieldInteractionSource,
                decorationBox = { innerTextField ->
                    inputFieldDecoration(text, inputPlaceholder, colors, innerTextField)
                },
            )

            // Attachment button
            IconButton(
                onClick = onAttachClick,
                modifier = Modifier.size(42.dp),
            ) {
                // The attach button is always shown in this row, whether or not there is something
                // to send.
                attachIconContent(colors)
            }

            // Send button or voice button

            if (canSend || isSending) {
                // Active send button
                Box(
                    modifier = Modifier
                        .size(46.dp)
                        .clip(CircleShape)
                        .background(colors.gradientStart)
                        .combinedClickable(
                            enabled = canSend,
                            onClick = onSend,
                            onLongClick = if (canSend) onSendLongPress else null,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // This branch is also entered while sending, but canSend is then false, so the
                    // circle is disabled, has no long-press action, and shows a spinner in place
                    // of the send glyph.
                    if (isSending) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Icon(
                            Icons.Filled.Send,
                            contentDescription = stringResource(R.string.chat_action_send),
                            modifier = Modifier.size(20.dp),
                            tint = Color.White,
                        )
                    }
                }
            } else {
                // Voice message button with long press
                // Toggle between microphone and video note modes

                // Permission request for audio
                val recordAudioRequested = remember { mutableStateOf(false) }
                // The flag is set just before this button launches the dialog, and the callback
                // acts only when that flag is set. On a grant it calls onStartRecording and then
                // onLockRecording, in that order. A denial starts nothing, and the flag is cleared
                // in every case.
                val audioPermissionLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestPermission(),
                ) { isGranted ->
                    if (isGranted && recordAudioRequested.value) {
                        onStartRecording()
                        onLockRecording()
                    }
                    recordAudioRequested.value = false
                }

                // Remembered with the context, launcher and start callback as keys. When
                // RECORD_AUDIO is already held, recording starts at once and is not locked; only
                // the path through the permission dialog also calls onLockRecording.
                val onMicrophoneClick = remember(context, audioPermissionLauncher, onStartRecording) {
                    {
                        // If no permission, request and start recording after grant
                        if (ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.RECORD_AUDIO,
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            onStartRecording()
                        } else {
                            // The flag must be set before launch, or the result callback above
                            // would ignore the grant.
                            recordAudioRequested.value = true
                            audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    }
                }

                // Permission request for camera and audio
                val videoNotePermissionRequested = remember { mutableStateOf(false) }
                // hasCamera is true if the result map grants CAMERA or if the permission is
                // already held. Only the camera result decides what happens next.
                val videoPermissionLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestMultiplePermissions(),
                ) { permissions ->
                    val hasCamera = permissions[Manifest.permission.CAMERA] == true ||
                        ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.CAMERA,
                        ) == PackageManager.PERMISSION_GRANTED

                    // If the request came from this button and the camera is available, the video
                    // note starts. If the camera is missing, a short toast is shown and, when
                    // still in video-note mode, the mode is switched back to microphone. Without
                    // the request flag, nothing happens.
                    if (videoNotePermissionRequested.value && hasCamera) {
                        onStartVideoNote()
                    } else if (videoNotePermissionRequested.value && !hasCamera) {
                        Toast.makeText(
                            context,
                            context.getString(R.string.chat_input_camera_permission),
                            Toast.LENGTH_SHORT,
                        ).show()
                        // Revert to microphone mode if no permission
                        if (isVideoNoteMode) {
                            onToggleVideoNoteMode()
                        }
                    }
                    // The flag is cleared after every result, so a later result from some other
                    // launch is ignored.
                    videoNotePermissionRequested.value = false
                }

                // Unified long-press handler for microphone and video note recording
                val onLongPressRecord = remember(context, isVideoNoteMode, onStartVideoNote, onMicrophoneClick, videoPermissionLauncher) {
                    {
                        // In video-note mode, both CAMERA and RECORD_AUDIO must already be held to
                        // start directly. If either is missing, both are requested in a single
                        // dialog. In microphone mode, the long press behaves exactly like
                        // onMicrophoneClick.
                        if (isVideoNoteMode) {
                            // Video note mode: start video+audio recording
                            if (ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.CAMERA,
                                ) == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.RECORD_AUDIO,
                                ) == PackageManager.PERMISSION_GRANTED
                            ) {
                                onStartVideoNote()
                            } else {
                                // Setting the flag first lets the multi-permission callback know
                                // the result belongs to this long press.
                                videoNotePermissionRequested.value = true
                                videoPermissionLauncher.launch(
                                    arrayOf(
                                        Manifest.permission.CAMERA,
                                        Manifest.permission.RECORD_AUDIO,
                                    ),
                                )
                            }
                        } else {
                            // Microphone mode: start audio recording
                            onMicrophoneClick()
                        }
                    }
                }

                // Mode switcher icon + record button
                Box(
                    modifier = Modifier
                        .size(46.dp)
                        .clip(CircleShape)
                        .background(colors.gradientStart)
                        .combinedClickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onToggleVideoNoteMode,
                            onLongClick = onLongPressRecord,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // A tap on this circle toggles between microphone and video-note mode, and a
                    // long press records in the current mode. There is no ripple, because
                    // indication is null. The icon and its spoken label both follow
                    // isVideoNoteMode.
                    Icon(
                        if (isVideoNoteMode) Icons.Filled.Videocam else Icons.Filled.Mic,
                        contentDescription = stringResource(
                            if (isVideoNoteMode) R.string.chat_record_video_note else R.string.chat_record_voice
                        ),
                        modifier = Modifier.size(24.dp),
                        tint = Color.White,
                    )
                }
            }
        }
    }
}

/** Close glyph of the edit bar; cancelling leaves the message as it was. */
@Composable
private fun editCancelIconContent(colors: ChatUiColors) {
    // 18dp glyph inside the 24dp edit-bar button, with a spoken label of its own for cancelling
    // the edit.
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = stringResource(R.string.chat_input_cancel_edit),
        modifier = Modifier.size(18.dp),
        tint = colors.textSecondary,
    )
}

/** Close glyph of the reply bar. */
@Composable
private fun replyCancelIconContent(colors: ChatUiColors) {
    // The same Close glyph as the edit bar, with a reply-specific spoken label so the two close
    // buttons can be told apart.
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = stringResource(R.string.chat_input_cancel_reply),
        modifier = Modifier.size(18.dp),
        tint = colors.textSecondary,
    )
}

/**
 * The emoji toggle shows a keyboard glyph while the emoji panel is open, since tapping it then
 * brings the keyboard back, and a smiley otherwise.
 */
@Composable
private fun emojiIconContent(colors: ChatUiColors, panelVisible: Boolean) {
    // While the panel is open, the icon and its description switch to the keyboard and the tint
    // changes to the primary color. Otherwise they show the emoji glyph in the secondary text
    // color.
    Icon(
        imageVector = if (panelVisible) Icons.Filled.Keyboard else Icons.Filled.EmojiEmotions,
        contentDescription = stringResource(
            if (panelVisible) R.string.chat_input_keyboard else R.string.chat_input_emoji,
        ),
        modifier = Modifier.size(24.dp),
        tint = if (panelVisible) colors.primary else colors.textSecondary,
    )
}

/** Decoration of the text field: the placeholder under the caret while the text is empty. */
@Composable
private fun inputFieldDecoration(
    text: String,
    placeholder: String,
    colors: ChatUiColors,
    innerTextField: @Composable () -> Unit,
) {
    // CenterStart centers the placeholder and the field vertically at the start edge, so the hint
    // sits where typed text begins.
    Box(contentAlignment = Alignment.CenterStart) {
        // The check uses the text passed in by the owner, not the field's own value.
        // Whitespace-only text such as " " already hides the placeholder, because it is not empty.
        if (text.isEmpty()) {
            Text(
                text = placeholder,
                color = colors.textHint,
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Drawn after the placeholder so the caret and the typed text stay on top.
        innerTextField()
    }
}

/** Paper-clip glyph of the attach button. */
@Composable
private fun attachIconContent(colors: ChatUiColors) {
    // 24dp glyph with the attach label, in the secondary text color like the emoji glyph when the
    // panel is closed.
    Icon(
        imageVector = Icons.Filled.AttachFile,
        contentDescription = stringResource(R.string.chat_input_attach),
        modifier = Modifier.size(24.dp),
        tint = colors.textSecondary,
    )
}
