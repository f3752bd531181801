package ru.selnenor.chat.ui.components

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import ru.selnenor.chat.ui.R

@Composable
internal operator fun ChatMessageInputContent.invoke() {
    // The edit bar and reply bar can both show at once, stacked with edit first, above the input
    // row.
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Edit Mode Bar
        if (editingMessage != null) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.chat_input_editing),
                        style = MaterialTheme.typography.labelSmall,
                        color = colors.primary,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 11.sp,
                    )
                    // Content longer than 60 characters is cut to 60 and gets "..." appended. For
                    // example, a 75-character message shows 63 characters. The single line with
                    // ellipsis may clip it further on narrow screens.
                    Text(
                        text = editingMessage.content.take(60) + if (editingMessage.content.length > 60) "..." else "",
                        style = MaterialTheme.typography.labelSmall,
                        color = colors.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontSize = 10.sp,
                    )
                }
                IconButton(onClick = onCancelEdit, modifier = Modifier.size(24.dp)) {
                    editCancelIconContent(colors)
                }
            }
            // This divider is drawn only together with the edit bar, so it disappears when editing
            // ends.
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
                    // A null sender name falls back to the unknown-sender string instead of
                    // formatting null into the label.
                    Text(
                        text = stringResource(R.string.chat_input_reply_to, replyingTo.senderName ?: stringResource(R.string.chat_unknown_sender)),
                        style = MaterialTheme.typography.labelSmall,
                        color = colors.primary,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 11.sp,
                    )
                    // The same 60-character cut applies here, so a 61-character reply shows as 60
                    // characters plus "...".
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
                // The emoji icon receives panelVisible so it can reflect whether the panel is
                // open.
                emojiIconContent(colors, panelVisible)
            }

            // Input field
            val context = LocalContext.current

            // Sending is blocked while a send is in progress, or when the text is blank and there
            // is no attachment draft. Blank text with an attachment can still be sent, and
            // whitespace-only text without one cannot.
            val canSend = !((text.isBlank() && !hasAttachmentDraft) || isSending)

            // This delegates to a state held by the receiver, so assigning it here updates that
            // shared value and the field shows it on the next recomposition.
            var textFieldValue by textFieldValue
            // The field holds a TextFieldValue so selection and cursor survive, while callers only
            // see the plain string through onTextChange.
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
                    // This Box also shows while sending. Clicks are disabled then, because enabled
                    // follows canSend, and a spinner replaces the send icon.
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
                // Recording starts only if the dialog came from the microphone click and was
                // granted. After a grant from the dialog, the recording is also locked at once.
                // When permission is already held, onStartRecording runs without a lock.
                val audioPermissionLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestPermission(),
                ) { isGranted ->
                    if (isGranted && recordAudioRequested.value) {
                        onStartRecording()
                        onLockRecording()
                    }
                    // The flag is cleared whatever the answer, so a later grant cannot trigger a
                    // recording by itself.
                    recordAudioRequested.value = false
                }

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
                            // The flag must be set before launching, because the result callback
                            // checks it.
                            recordAudioRequested.value = true
                            audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    }
                }

                // Permission request for camera and audio
                val videoNotePermissionRequested = remember { mutableStateOf(false) }
                // Camera counts as granted if either the result map or a fresh check says so.
                // RECORD_AUDIO is requested too, but only the camera result decides whether
                // onStartVideoNote runs.
                val videoPermissionLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestMultiplePermissions(),
                ) { permissions ->
                    val hasCamera = permissions[Manifest.permission.CAMERA] == true ||
                        ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.CAMERA,
                        ) == PackageManager.PERMISSION_GRANTED

                    // The flag shows the dialog came from the long press here. Results that arrive
                    // without it neither start recording nor show the toast.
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
                            // The toggle runs only in video note mode, so a denial switches back
                            // to microphone mode and never flips microphone mode into video.
                            onToggleVideoNoteMode()
                        }
                    }
                    // The flag is cleared on every result, granted or not, so a later result
                    // cannot act on an old request.
                    videoNotePermissionRequested.value = false
                }

                // Unified long-press handler for microphone and video note recording
                val onLongPressRecord = remember(context, isVideoNoteMode, onStartVideoNote, onMicrophoneClick, videoPermissionLauncher) {
                    {
                        // Video notes need both CAMERA and RECORD_AUDIO to start directly.
                        // Otherwise both are requested together, and microphone mode falls through
                        // to the audio-only path.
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
                                // The flag is set before launching so the result callback can tell
                                // this request apart.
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
                    // A tap on this button toggles the mode and a long press records in the
                    // current mode. The icon and its description follow isVideoNoteMode.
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
