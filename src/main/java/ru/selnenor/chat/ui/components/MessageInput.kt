/*
 * Builds the chat composer around a local TextFieldValue that mirrors the caller's text, so emoji
 * insertion and backspace can work at the caret and then report the new string through
 * onTextChange. It switches between the soft keyboard and an in-app panel sized to the tallest
 * keyboard seen so far. The panelVisible and closingToKeyboard flags are shared by the toggle
 * lambdas, the back handler, the field-press collector and a delayed effect that hides the panel
 * once the keyboard is rising. A pointer handler on the whole composer passes voice-recording
 * gestures to recordingGesture, and layout is left to ChatMessageInputContent. The timer formatter
 * and pulsing dot serve the recording row.
 */
package ru.selnenor.chat.ui.components

import android.icu.text.BreakIterator
import androidx.activity.compose.BackHandler
import androidx.camera.core.Preview
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import dev.chrisbanes.haze.HazeState
import kotlinx.coroutines.delay
import ru.selnenor.chat.core.model.ChatMember
import ru.selnenor.chat.core.model.GifItem
import ru.selnenor.chat.core.model.GifPage
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.util.chatMeasure
import ru.selnenor.chat.ui.util.extractMentionQuery
import ru.selnenor.chat.ui.util.filterMentionSuggestions

// Последняя известная высота клавиатуры, переживает пересоздание composable.
private var sLastKeyboardHeightPx: Int = 0

/**
 * The caller owns text; every local edit is reported through onTextChange, and external changes
 * flow back in through the text parameter.
 *
 * Several parameter names are older than the composer rows they now feed; the names they are
 * handed to in the ChatMessageInputContent call below say what each value does (for example
 * isSending is the voice-draft flag and enabled the sending flag). Callers pass them by position.
 */
@Composable
fun ChatMessageInput(
    text: String,
    onTextChange: (String) -> Unit,
    onSend: () -> Unit,
    onAttachClick: () -> Unit = {},
    enabled: Boolean,
    colors: ChatUiColors,
    isCaption: Boolean = false,
    members: List<ChatMember> = emptyList(),
    onVoiceStart: () -> Unit = {},
    onMemberSelected: (ChatMember) -> Unit = {},
    replyingTo: Message? = null,
    onCancelReply: () -> Unit = {},
    editingMessage: Message? = null,
    onCancelEdit: () -> Unit = {},
    isRecording: Boolean = false,
    isLocked: Boolean = false,
    recordingMs: Long = 0L,
    onAttachFile: () -> Unit = {},
    onRecordCancel: () -> Unit = {},
    onRecordLock: () -> Unit = {},
    onRecordFinish: () -> Unit = {},
    onRecordPress: () -> Unit = {},
    isSending: Boolean = false,
    draftId: Long = 0L,
    isEditable: Boolean = false,
    onPickEmoji: () -> Unit = {},
    onPickGif: () -> Unit = {},
    onPickSticker: () -> Unit = {},
    showEmoji: Boolean = false,
    showGif: Boolean = false,
    timerOffset: Long = 0L,
    maxRecordingSeconds: Int = 60,
    onPaste: () -> Unit = {},
    onFocus: () -> Unit = {},
    onSuggestionCancel: () -> Unit = {},
    onSearchClear: () -> Unit = {},
    onPreviewReady: (LifecycleOwner, Preview.SurfaceProvider) -> Unit = { _, _ -> },
    gifSearch: suspend (String, Int) -> Result<GifPage>,
    gifTrending: suspend (Int) -> Result<GifPage>,
    onGifSelected: (GifItem) -> Unit,
    onGifQuery: (String) -> Unit,
    hazeState: HazeState? = null
) {
    val placeholderText = stringResource(
        if (isCaption) R.string.chat_input_caption_hint else R.string.chat_input_message_hint
    )
    // Caption mode gets a taller field of 3 to 6 lines with a 69dp minimum; normal mode gets 1 to
    // 4 lines with a 42dp minimum.
    val minLines = if (isCaption) 3 else 1
    val maxLines = if (isCaption) 6 else 4
    val fieldMinHeight = if (isCaption) 69.dp else 42.dp
    val imeAction = ImeAction.Default

    // Локальное состояние поля (текст + курсор), синхронизируется с внешним text.
    val textFieldState = remember { mutableStateOf(TextFieldValue(text, TextRange(text.length))) }
    // The value is replaced only when the strings differ, so echoes of this field's own edits keep
    // the user's caret. A genuinely external change, such as clearing after send, puts the caret
    // at the end.
    LaunchedEffect(text) {
        if (textFieldState.value.text != text) {
            textFieldState.value = TextFieldValue(text, TextRange(text.length))
        }
    }

    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // При начале ответа или редактирования — фокус на поле и показ клавиатуры.
    val replyingToId = replyingTo?.id
    val editingMessageId = editingMessage?.id
    // Keyed on ids rather than Message objects, so a re-emitted message with the same id does not
    // refocus the field or reopen the keyboard.
    LaunchedEffect(replyingToId, editingMessageId) {
        if (replyingTo != null || editingMessage != null) {
            // requestFocus() бросает IllegalStateException, если поле ещё не прикреплено.
            try {
                focusRequester.requestFocus()
                keyboardController?.show()
            } catch (_: IllegalStateException) {
            }
        }
    }

    val density = LocalDensity.current
    val imeBottom = with(density) { WindowInsets.ime.getBottom(density) }
    val navBottom = with(density) { WindowInsets.navigationBars.getBottom(density) }
    // Seeded from the file-level value so a newly created composer can size the panel before the
    // keyboard has been shown again.
    val currentKeyboardHeight = remember { mutableStateOf(sLastKeyboardHeightPx) }
    // Запоминаем максимальную увиденную высоту клавиатуры.
    LaunchedEffect(imeBottom) {
        // The height only ever grows, so intermediate insets while the keyboard animates down
        // never shrink the remembered height.
        if (imeBottom > currentKeyboardHeight.value) {
            currentKeyboardHeight.value = imeBottom
            sLastKeyboardHeightPx = imeBottom
        }
    }

    // Used only while no keyboard height has been observed in this process.
    val defaultKbHeight = with(density) { 280.dp.toPx().toInt() }
    val naturalHeight = if (currentKeyboardHeight.value > 0) currentKeyboardHeight.value else defaultKbHeight
    // Worked example: with a remembered height of 900px, no keyboard and 60px of nav bar, the
    // panel spacer is 840px. With the keyboard fully up (imeBottom 900), it is 0, so no space is
    // added under the keyboard.
    val inset = maxOf(imeBottom, navBottom)
    val targetHeight = (naturalHeight - inset).coerceAtLeast(0)
    val estimatedKbHeight = with(density) { targetHeight.toDp() }

    // Видимость панели и флаг перехода от панели к клавиатуре.
    val panelVisible = remember { mutableStateOf(false) }
    val closingToKeyboard = remember { mutableStateOf(false) }

    // При переходе к клавиатуре панель скрывается с задержкой, пока клавиатура поднимается.
    LaunchedEffect(closingToKeyboard.value) {
        if (closingToKeyboard.value) {
            delay(300)
            panelVisible.value = false
            closingToKeyboard.value = false
        }
    }

    // Hides the keyboard before showing the panel, so both never claim the bottom area at once.
    val openPanel: () -> Unit = {
        keyboardController?.hide()
        closingToKeyboard.value = false
        panelVisible.value = true
    }
    // The panel stays visible for about 300 ms while the keyboard rises; the effect above then
    // removes it. requestFocus can throw if the field is not attached yet, and that case is
    // ignored.
    val showKeyboard: () -> Unit = {
        closingToKeyboard.value = true
        try { focusRequester.requestFocus() } catch (_: IllegalStateException) { }
        keyboardController?.show()
    }

    // Переключение между панелью и клавиатурой.
    val toggleKeyboard: () -> Unit = {
        if (panelVisible.value) showKeyboard() else openPanel()
    }

    // Фон композера: цвет composer, если задан, иначе surfaceVariant.
    val composerBackground = if (colors.composer != Color.Unspecified) colors.composer else colors.surfaceVariant

    // «Назад» закрывает открытую панель.
    BackHandler(enabled = panelVisible.value && !closingToKeyboard.value) {
        // Disabled during the hand-off to the keyboard, so Back in that window goes to outer
        // handlers and the delayed effect still closes the panel.
        panelVisible.value = false
    }

    // Нажатие на поле при открытой панели переводит к клавиатуре.
    val fieldInteractionSource = remember { MutableInteractionSource() }
    // Only Release is handled, so tapping the field with the panel open starts the same delayed
    // hide as showKeyboard. Focus and the keyboard come from the field's own tap handling.
    LaunchedEffect(fieldInteractionSource) {
        fieldInteractionSource.interactions.collect { interaction ->
            if (interaction is PressInteraction.Release && panelVisible.value) {
                closingToKeyboard.value = true
            }
        }
    }

    // Reads textFieldState at call time, so the remembered lambda always sees the current text and
    // caret. The emoji goes at selection end and any selected text is kept. Example: "ab" with the
    // caret at 1 plus a two-unit emoji gives "a😀b" with the caret at 3.
    val onEmojiSelected: (String) -> Unit = remember(onTextChange) {
        { emoji ->
            val sel = textFieldState.value.selection
            // coerceIn keeps a stale selection past the end of the text from breaking substring.
            val start = sel.end.coerceIn(0, textFieldState.value.text.length)
            val before = textFieldState.value.text.substring(0, start)
            val after = textFieldState.value.text.substring(start)
            val newText = before + emoji + after
            val newCursor = start + emoji.length
            textFieldState.value = TextFieldValue(
                text = newText,
                selection = TextRange(newCursor)
            )
            onTextChange(newText)
        }
    }

    // Deletes one user-perceived character before the caret. The ICU character BreakIterator finds
    // the previous grapheme boundary, so surrogate pairs and combining sequences go in one press.
    // Example: "hi😀" with the caret at 4 gives boundary 2, so the text becomes "hi" with the caret
    // at 2. A caret at 0 changes nothing.
    val onBackspace: () -> Unit = remember(onTextChange) {
        {
            val sel = textFieldState.value.selection
            val start = sel.end.coerceIn(0, textFieldState.value.text.length)
            // Only the single grapheme before selection end is removed; selected text before it is
            // not deleted as a block.
            if (start > 0) {
                val oldText = textFieldState.value.text
                val localBreak = BreakIterator.getCharacterInstance()
                localBreak.setText(oldText)
                val prevBoundary = localBreak.preceding(start)
                // DONE means no earlier boundary exists, so everything up to the caret is deleted.
                val newBoundary = if (prevBoundary == BreakIterator.DONE) 0 else prevBoundary
                val newText = oldText.substring(0, newBoundary) + oldText.substring(start)
                textFieldState.value = TextFieldValue(
                    text = newText,
                    selection = TextRange(newBoundary)
                )
                onTextChange(newText)
            }
        }
    }

    // Подсказки @-упоминаний.
    val mentionQuery = remember(text) { extractMentionQuery(text) }
    val mentionSuggestions = remember(mentionQuery, members) {
        // A null query means no active mention, giving an empty list; otherwise at most five
        // members are offered.
        if (mentionQuery == null) emptyList() else filterMentionSuggestions(members, mentionQuery, maxSuggestions = 5)
    }

    // Жесты записи голоса: фиксация, завершение и отмена.
    val recordingNow by rememberUpdatedState(isRecording)
    val lockedNow by rememberUpdatedState(isLocked)
    val lockCallback by rememberUpdatedState(onRecordLock)
    val finishCallback by rememberUpdatedState(onRecordFinish)
    val cancelCallback by rememberUpdatedState(onRecordCancel)
    val composerModifier = Modifier
        .chatMeasure("input")
        .pointerInput(Unit) {
            // The lock and cancel distances are converted to pixels once, when the pointer block
            // starts.
            val lockThresholdPx = 72.dp.toPx()
            val cancelThresholdPx = 96.dp.toPx()

            // awaitEachGesture runs recordingGesture once per touch sequence. The state is passed
            // as getter lambdas so changes to recording or locked are seen mid-gesture.
            awaitEachGesture {
                recordingGesture(
                    lockCallback = lockCallback,
                    finishCallback = finishCallback,
                    lockThresholdPx = lockThresholdPx,
                    cancelThresholdPx = cancelThresholdPx,
                    cancelCallback = cancelCallback,
                    getRecordingNow = { recordingNow },
                    getLockedNow = { lockedNow }
                )
            }
        }

    // Transparent because the visible background is composerBackground, applied inside the
    // content.
    Surface(
        modifier = composerModifier,
        color = Color.Transparent,
    ) {
        // All state holders and derived values are passed down; panelVisible and textFieldState go
        // as mutable state, so the content writes into the same objects used here.
        ChatMessageInputContent(
            mentionSuggestions = mentionSuggestions,
            colors = colors,
            isRecording = isRecording,
            isRecordingVideoNote = showGif,
            voiceDraftActive = isSending,
            inputHazeState = hazeState,
            composerBg = composerBackground,
            onVideoNotePreviewReady = onPreviewReady,
            panelHeightDp = estimatedKbHeight,
            insertEmojiAtCursor = onEmojiSelected,
            backspaceAtCursor = onBackspace,
            gifSearch = gifSearch,
            gifTrending = gifTrending,
            onGifPicked = onGifSelected,
            onStickerPicked = onGifQuery,
            onMentionSelected = onMemberSelected,
            editingMessage = editingMessage,
            replyingTo = replyingTo,
            onCancelEdit = onCancelEdit,
            onClearReply = onCancelReply,
            onEmojiButtonClick = toggleKeyboard,
            inputFocusRequester = focusRequester,
            imeAction = imeAction,
            text = text,
            onTextChange = onTextChange,
            inputMaxLines = maxLines,
            inputMinLines = minLines,
            fieldInteractionSource = fieldInteractionSource,
            onAttachClick = onVoiceStart,
            hasAttachmentDraft = isCaption,
            isSending = enabled,
            onSendLongPress = onAttachClick,
            onSend = onSend,
            onStartRecording = onAttachFile,
            onLockRecording = onRecordLock,
            onStartVideoNote = onFocus,
            isVideoNoteMode = showEmoji,
            onToggleVideoNoteMode = onPaste,
            panelVisibleDelegate = panelVisible,
            textFieldValueDelegate = textFieldState,
            inputPlaceholder = placeholderText,
            isRecordingLocked = isLocked,
            recordingDurationMs = recordingMs,
            onCancelRecording = onRecordCancel,
            onStopRecordingToPreview = onRecordPress,
            onFinishRecording = onRecordFinish,
            onDiscardVoiceDraft = onPickGif,
            onSendVoiceDraft = onPickSticker,
            onPlayPauseVoiceDraft = onPickEmoji,
            onCancelVideoNote = onSuggestionCancel,
            onFinishVideoNote = onSearchClear,
            voiceDraftDurationMs = draftId,
            voiceDraftIsPlaying = isEditable,
            videoNoteMaxDurationSec = maxRecordingSeconds,
            videoNoteDurationMs = timerOffset,
        )()
    }
}

// Формат таймера записи: м:сс.
internal fun formatRecordingTimer(ms: Long): String {
    // Negative input is clamped to zero. Example: 125000 ms gives 125 s, shown as "2:05". Minutes
    // are not capped at 59, so 3600000 ms shows as "60:00".
    val totalSeconds = (ms / 1000L).coerceAtLeast(0L)
    return String.format("%d:%02d", totalSeconds / 60, totalSeconds % 60)
}

@Composable
internal fun RecordingPulseDot() {
    // The infinite transition keeps animating for as long as the dot is in composition.
    val transition = rememberInfiniteTransition(label = "recDotPulse")
    // Alpha moves from 1 to 0.35 over 550 ms and back again, giving a pulse of about 1.1 s.
    val alpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.35f,
        animationSpec = infiniteRepeatable(
            animation = tween(550),
            repeatMode = RepeatMode.Reverse
        ),
        label = "recDotAlpha"
    )
    // Alpha is applied in graphicsLayer, so each frame only redraws the 12dp red circle and does
    // not recompose or relayout.
    Box(
        modifier = Modifier
            .size(12.dp)
            .graphicsLayer { this.alpha = alpha }
            .background(Color.Red, CircleShape)
    )
}
