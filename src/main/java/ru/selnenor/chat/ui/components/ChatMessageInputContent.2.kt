package ru.selnenor.chat.ui.components

import androidx.camera.core.Preview
import androidx.camera.view.PreviewView
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner

import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeChild

import ru.selnenor.chat.core.model.ChatMember
import ru.selnenor.chat.core.model.GifItem
import ru.selnenor.chat.core.model.GifPage
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Holds everything the composer needs and draws it through invoke(). Rows stack top to bottom:
 * mention suggestions, then the input row or its recording, draft and video-note variants, then
 * the emoji/GIF/sticker panel.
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
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier,
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            // An empty list draws no suggestion surface at all.
            if (mentionSuggestions.isNotEmpty()) {
                Surface(
                    color = colors.dialogBg,
                    tonalElevation = 4.dp,
                    shadowElevation = 4.dp,
                ) {
                    ChatMessageInputSuggestionsContent(mentionSuggestions, onMentionSelected, colors)
                }
            }
            // The text field is hidden whenever a voice recording, a video note or a voice draft
            // is on screen. Only one of those input rows replaces it.
            if (!isRecording && !isRecordingVideoNote && !voiceDraftActive) {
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
                    ChatMessageInputFieldContent(editingMessage, colors, replyingTo, onCancelEdit, onClearReply, onEmojiButtonClick, inputFocusRequester, imeAction, text, onTextChange, inputMaxLines, inputMinLines, fieldInteractionSource, onAttachClick, hasAttachmentDraft, isSending, onSendLongPress, onSend, onStartRecording, onLockRecording, onStartVideoNote, isVideoNoteMode, onToggleVideoNoteMode, panelVisibleDelegate, textFieldValueDelegate, inputPlaceholder)
                }
            }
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
                    ChatMessageInputRecordingContent(isRecordingLocked, colors, recordingDurationMs, onCancelRecording, onStopRecordingToPreview, onFinishRecording)
                }
            }
            // A running recording takes precedence over a pending draft, so the draft row and the
            // recording row are never shown together.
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
                val owner = LocalLifecycleOwner.current
                val context = LocalContext.current
                // The preview view is created once and kept while the video-note branch stays in
                // composition, so recompositions keep the same surface provider the camera is
                // bound to. Leaving the branch drops it, and the next recording gets a new view.
                val preview = remember {
                    PreviewView(context).apply {
                        scaleType = PreviewView.ScaleType.FILL_CENTER
                        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                    }
                }
                // Keyed on Unit, so this runs once each time the branch enters composition, not on
                // every duration tick. The caller gets the same preview instance that is drawn
                // below, so camera frames land in the visible view.
                LaunchedEffect(Unit) {
                    onVideoNotePreviewReady(owner, preview.surfaceProvider)
                }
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
                    ChatMessageInputVideoNoteContent(preview, videoNoteMaxDurationSec, videoNoteDurationMs, colors, onCancelVideoNote, onFinishVideoNote)
                }
            }
            // The panel is hidden during voice or video-note recording but is not hidden for a
            // voice draft. Its visibility comes from the shared state that the input field also
            // receives.
            if (panelVisibleDelegate.value && !isRecording && !isRecordingVideoNote) {
                ChatInputPanel(
                    panelHeightDp = panelHeightDp,
                    colors = colors,
                    onEmoji = insertEmojiAtCursor,
                    onBackspace = backspaceAtCursor,
                    onSearchGifs = gifSearch,
                    onLoadTrendingGifs = gifTrending,
                    onPickGif = onGifPicked,
                    onPickSticker = onStickerPicked,
                )
            }
        }
    }
}

@Composable
private fun ChatMessageInputSuggestionsContent(
    mentionSuggestions: List<ChatMember>,
    onMentionSelected: (ChatMember) -> Unit,
    colors: ChatUiColors,
) {
    Column(Modifier.fillMaxWidth()) {
        // One full-width button per member, in list order. Duplicates each get their own button.
        for (m in mentionSuggestions) {
            TextButton(onClick = { onMentionSelected(m) }, modifier = Modifier.fillMaxWidth()) {
                // The username is shown with an @ prefix. The whole member is passed back on tap,
                // not just the text.
                Text("@${m.username}", color = colors.onSurface)
            }
        }
    }
}
