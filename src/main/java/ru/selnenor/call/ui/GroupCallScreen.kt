/*
 * Shows a full-screen group call and keeps it in step with GroupCallViewModel. On entry it locks
 * portrait orientation, checks the microphone permission, and then either joins the call or asks
 * for the permission. All drawing reads one state object collected from the model's uiState. Its
 * phase picks the header subtitle, whether the control bar shows, which blocking dialog appears,
 * and when the screen closes itself. Button taps go straight to view-model methods. Participants
 * are laid out by ParticipantGrid, and each is drawn by ParticipantTile, which uses GroupVideoTile
 * to attach a LiveKit TextureViewRenderer to a video track.
 */
package ru.selnenor.call.ui

import android.Manifest
import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.delay
import ru.selnenor.call.core.group.GroupCallEndReason
import ru.selnenor.call.core.group.GroupCallParticipant

/** Above this many participants the header shows the active speaker instead of a participant count. */
private const val SPEAKER_LABEL_MIN_PARTICIPANTS = 6

/**
 * Полноэкранный экран group-звонка: грид участников, панель управления (спикер / камера /
 * микрофон / выход) и диалоги состояний, в которых войти в звонок нельзя.
 */
@Composable
fun GroupCallScreen(
    roomId: String,
    roomTitle: String,
    callType: String,
    isStart: Boolean,
    onBack: () -> Unit,
    model: GroupCallViewModel = viewModel(
        factory = GroupCallViewModelFactory(
            LocalContext.current.applicationContext,
            CallUiRuntime.requireHost()
        )
    ),
) {
    // The safe cast yields null when the composition's context is not an Activity; in that case
    // the orientation is neither changed nor restored.
    val ctx = LocalContext.current
    val activity = ctx as? Activity
    // На время звонка экран в портрете; прежняя ориентация возвращается при уходе с экрана.
    DisposableEffect(Unit) {
        // The previous orientation is captured before forcing portrait, and onDispose puts back
        // exactly this value when the screen leaves composition.
        val prevOrientation = activity?.requestedOrientation
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        onDispose {
            if (activity != null && prevOrientation != null) {
                activity.requestedOrientation = prevOrientation
            }
        }
    }

    // Every read of state below subscribes this composable to the model's flow, so any new uiState
    // value recomposes the whole screen.
    val state by model.uiState.collectAsState()
    // The permission is checked once, when the screen is first composed, and is then remembered.
    // Afterwards it changes only through the permission launcher's callback, not through
    // recomposition.
    var hasMicPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
        )
    }

    // A refused camera permission does nothing here, so the camera simply stays off. Only a grant
    // turns video on.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) model.enableVideo()
    }

    // Setting hasMicPermission to true restarts the LaunchedEffect below, which is what triggers
    // joinCall after the user grants the permission at runtime.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasMicPermission = granted
        if (!granted) {
            // Без микрофона звонок невозможен — уходим с экрана.
            onBack()
        }
    }

    // Вход в звонок, как только разрешение на микрофон есть; иначе — запрос разрешения.
    LaunchedEffect(hasMicPermission) {
        // The effect is keyed on hasMicPermission, so it runs once on entry and again only when
        // the flag flips. A first run without permission launches the request. A grant flips the
        // flag and causes a second run that joins. A refusal leaves through onBack instead.
        if (hasMicPermission) {
            model.joinCall(roomId, callType, isStart, roomTitle)
        } else {
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    val phase = state.phase
    // The effect is keyed on phase and the delay is suspending, so the coroutine is cancelled if
    // the phase changes within the 2000 ms. The screen therefore closes only after ENDED or FAILED
    // has held for the full two seconds, leaving the final status visible meanwhile.
    LaunchedEffect(phase) {
        if (state.phase == GroupCallPhase.ENDED || state.phase == GroupCallPhase.FAILED) {
            delay(2000)
            onBack()
        }
    }

    // Фон экрана всегда тёмный (#1A1A2E), независимо от темы приложения.
    val background = Color(0xFF1A1A2E)

    // The outer Box stacks the dialogs from the when block at the end on top of the call layout,
    // so a dialog phase still draws the header and grid underneath.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
            .statusBarsPadding()
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Шапка: название группы + счётчик участников / статус соединения.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = roomTitle,
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // JOINING, ACTIVE, RECONNECTING, ENDED and FAILED each get their own text. Every
                // other phase, including the dialog phases, gets an empty subtitle through the
                // else branch.
                Text(
                    text = when (state.phase) {
                        GroupCallPhase.JOINING -> stringResource(R.string.call_status_connecting)
                        GroupCallPhase.ACTIVE -> {
                            // Больше 6 участников — вместо «N участников» в шапке имя говорящего
                            // (только удалённого и с непустым именем).
                            val speaker = if (state.participants.size > SPEAKER_LABEL_MIN_PARTICIPANTS)
                                state.participants.find { it.isSpeaking && !it.isLocal && it.name.isNotBlank() }
                            else null
                            if (speaker != null) stringResource(R.string.call_group_speaking, speaker.name)
                            else stringResource(R.string.call_group_participants, state.participants.size)
                        }
                        GroupCallPhase.RECONNECTING -> stringResource(R.string.call_status_reconnecting)
                        // This inner when has no else, so it must be exhaustive over a non-null
                        // GroupCallEndReason. Adding a new end reason makes this a compile error
                        // until a string is chosen for it.
                        GroupCallPhase.ENDED -> stringResource(
                            when (state.endReason) {
                                GroupCallEndReason.ROOM_CLOSED ->
                                    R.string.call_end_hangup
                                GroupCallEndReason.DUPLICATE_JOIN ->
                                    R.string.call_group_ended_other_device
                                GroupCallEndReason.CONNECTION_LOST ->
                                    R.string.call_group_link_lost
                            }
                        )
                        GroupCallPhase.FAILED -> stringResource(R.string.call_group_join_failed)
                        else -> ""
                    },
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 13.sp
                )
            }

            // The weight of 1f gives the grid all the height left between the header and the
            // control bar. activeRoom() may return null, and in that case every tile falls back to
            // the initial letter instead of video.
            ParticipantGrid(
                participants = state.participants,
                room = model.activeRoom(),
                onSwitchCamera = { model.switchCamera() },
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp)
            )

            // Панель управления: спикер / камера / микрофон / выход.
            if (state.phase == GroupCallPhase.ACTIVE ||
                state.phase == GroupCallPhase.RECONNECTING ||
                state.phase == GroupCallPhase.JOINING
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp, bottom = 40.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon, label and highlight all come from state.isSpeakerOn. The button
                    // only asks the model to flip it and waits for the new state to redraw.
                    CallControlButton(
                        icon = if (state.isSpeakerOn) Icons.AutoMirrored.Filled.VolumeUp
                               else Icons.Filled.VolumeOff,
                        label = stringResource(R.string.call_control_speaker),
                        isActive = state.isSpeakerOn,
                        onClick = { model.toggleSpeaker() }
                    )
                    // The camera permission is checked at the moment of the tap, not cached, so a
                    // permission granted or revoked in system settings takes effect on the next
                    // tap.
                    CallControlButton(
                        icon = if (state.isCameraOn) Icons.Filled.Videocam
                               else Icons.Filled.VideocamOff,
                        label = stringResource(
                            if (state.isCameraOn) R.string.call_control_video_hide
                            else R.string.call_control_video_show
                        ),
                        isActive = state.isCameraOn,
                        onClick = {
                            if (state.isCameraOn) {
                                model.disableVideo()
                            } else {
                                // With permission, video is enabled directly. Otherwise the
                                // launcher asks first, and its callback enables video only on a
                                // grant.
                                val cameraGranted = ContextCompat.checkSelfPermission(
                                    ctx, Manifest.permission.CAMERA
                                ) == PackageManager.PERMISSION_GRANTED
                                if (cameraGranted) model.enableVideo()
                                else cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                            }
                        }
                    )
                    // isActive is the inverse of isMuted, so the button is highlighted while the
                    // microphone is live.
                    CallControlButton(
                        icon = if (state.isMuted) Icons.Filled.MicOff else Icons.Filled.Mic,
                        label = stringResource(
                            if (state.isMuted) R.string.call_control_unmute
                            else R.string.call_control_mute
                        ),
                        isActive = !state.isMuted,
                        onClick = { model.toggleMute() }
                    )
                    // Hang-up leaves at once through onBack, without waiting for the two-second
                    // delay that the ENDED and FAILED phases use.
                    IconButton(
                        onClick = { model.hangup(); onBack() },
                        modifier = Modifier
                            .size(64.dp)
                            .clip(CircleShape)
                            .background(Color(0xFFE53935))
                    ) {
                        Icon(
                            imageVector = Icons.Filled.CallEnd,
                            contentDescription = stringResource(R.string.call_control_end),
                            tint = Color.White,
                            modifier = Modifier.size(30.dp)
                        )
                    }
                }
            }
        }

        // Диалоги, когда войти нельзя: звонок завершён до входа / комната заполнена / занятость /
        // участие в другом звонке.
        when (state.phase) {
            // In the first three dialogs, tapping OK and dismissing the dialog both just leave the
            // screen; the model is not called.
            GroupCallPhase.CALL_ENDED_BEFORE_JOIN -> AlertDialog(
                onDismissRequest = onBack,
                confirmButton = {
                    TextButton(onClick = onBack) { Text(stringResource(R.string.call_ok)) }
                },
                title = { Text(stringResource(R.string.call_group_ended_before_join_title)) },
                text = { Text(stringResource(R.string.call_group_ended_before_join_body)) }
            )
            GroupCallPhase.ROOM_FULL -> AlertDialog(
                onDismissRequest = onBack,
                confirmButton = {
                    TextButton(onClick = onBack) { Text(stringResource(R.string.call_ok)) }
                },
                title = { Text(stringResource(R.string.call_group_full_title)) },
                text = { Text(stringResource(R.string.call_group_full_body)) }
            )
            GroupCallPhase.BUSY_IN_CALL -> AlertDialog(
                onDismissRequest = onBack,
                confirmButton = {
                    TextButton(onClick = onBack) { Text(stringResource(R.string.call_ok)) }
                },
                title = { Text(stringResource(R.string.call_group_busy_title)) },
                text = { Text(stringResource(R.string.call_group_busy_body)) }
            )
            // Confirming calls leaveOtherCallAndJoin but not onBack, so the dialog stays up until
            // the model moves to another phase. Declining and dismissing both log the refusal
            // before leaving.
            GroupCallPhase.IN_OTHER_CALL -> AlertDialog(
                onDismissRequest = { model.logSwitchDeclined(); onBack() },
                confirmButton = {
                    TextButton(
                        onClick = {
                            model.leaveOtherCallAndJoin(roomId, callType, isStart, roomTitle)
                        }
                    ) { Text(stringResource(R.string.call_group_in_other_confirm)) }
                },
                dismissButton = {
                    TextButton(onClick = { model.logSwitchDeclined(); onBack() }) {
                        // The decline button runs the same two steps as onDismissRequest, so a tap
                        // outside the dialog is recorded like an explicit refusal.
                        Text(stringResource(R.string.call_group_in_other_decline))
                    }
                },
                title = { Text(stringResource(R.string.call_group_in_other_title)) },
                text = {
                    val where = state.otherCallTitle.takeIf { it.isNotBlank() }
                        ?.let { stringResource(R.string.call_group_in_other_where, it) }
                        .orEmpty()
                    Text(stringResource(R.string.call_group_in_other_body, where))
                }
            )
            else -> Unit
        }
    }
}

/**
 * Picks the column and row counts from the participant count and sizes each tile so that the
 * chosen number of rows exactly fills the available height; rows beyond that scroll.
 */
@Composable
private fun ParticipantGrid(
    participants: List<GroupCallParticipant>,
    room: Room?,
    onSwitchCamera: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Колонок одна или две; высота ряда вычисляется из доступной высоты, чтобы плитки
    // заполняли область грида.
    BoxWithConstraints(modifier = modifier) {
        val n = participants.size
        // Up to two participants get one full-width column, one above the other; three or more get
        // two columns.
        val cols = if (n <= 2) 1 else 2
        // Examples: n=0 or 1 gives one row; n=2 gives two rows; n=3 gives (4/2)=2; n=5 or 6 gives
        // 3; n=7 gives 4; n=9 gives 5, capped to 4, so the fifth row lies below the visible area
        // and is reached by scrolling.
        val rows = when {
            n <= 1 -> 1
            n == 2 -> 2
            else -> ((n + 1) / 2).coerceAtMost(if (n <= 6) 3 else 4)
        }
        val gap = 6.dp
        // Gaps occur only between rows, hence rows - 1. With a 600 dp height and 3 rows: (600 - 2
        // * 6) / 3 = 196 dp per tile.
        val tileHeight = (maxHeight - gap * (rows - 1)) / rows

        // Плитки ключуются по identity участника.
        LazyVerticalGrid(
            columns = GridCells.Fixed(cols),
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(gap),
            horizontalArrangement = Arrangement.spacedBy(gap)
        ) {
            // Keys must be unique within the list. Because the key is the participant's identity,
            // a tile keeps its remembered state, including its video renderer, when the list
            // reorders.
            items(participants, key = { it.identity }) { participant ->
                ParticipantTile(
                    participant = participant,
                    room = room,
                    onSwitchCamera = onSwitchCamera,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(tileHeight)
                )
            }
        }
    }
}

/**
 * Плитка участника: видео или инициал имени, подпись с именем и значком выключенного микрофона,
 * у своей плитки с камерой — кнопка смены камеры.
 */
@Composable
internal fun ParticipantTile(
    participant: GroupCallParticipant,
    room: Room?,
    onSwitchCamera: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The same shape is used for the clip and for the speaking border, so the green outline
    // follows the rounded corners.
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = modifier
            .clip(shape)
            .background(Color(0xFF232345))
            .then(
                if (participant.isSpeaking) Modifier.border(2.dp, Color(0xFF4CAF50), shape)
                else Modifier
            )
    ) {
        // The track is copied into a local value so the null check below carries over into the
        // GroupVideoTile call.
        val videoTrack = participant.videoTrack
        // Video needs all three conditions. A disabled camera, a missing track or a null room each
        // fall back to the initial letter.
        if (participant.isCameraEnabled && videoTrack != null && room != null) {
            GroupVideoTile(
                room = room,
                track = videoTrack,
                mirror = participant.isLocal && participant.isFrontCamera,
                modifier = Modifier.fillMaxSize()
            )
        } else {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF4A6FA5)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = participant.name.firstOrNull()?.uppercase() ?: "?",
                        color = Color.White,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        // The name label sits at the bottom start on a translucent black pill so it stays readable
        // over video.
        Row(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(6.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.Black.copy(alpha = 0.45f))
                .padding(horizontal = 6.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Значок выключенного микрофона перед именем — виден и на плитке без видео.
            if (!participant.isMicrophoneEnabled) {
                Icon(
                    imageVector = Icons.Filled.MicOff,
                    contentDescription = stringResource(R.string.call_group_mic_off),
                    modifier = Modifier.size(13.dp),
                    tint = Color(0xFFE57373)
                )
                Spacer(Modifier.size(3.dp))
            }
            // The local tile shows the localized "you" string instead of the participant's own
            // name.
            Text(
                text = if (participant.isLocal) stringResource(R.string.call_you) else participant.name,
                color = Color.White,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Своя плитка: кнопка смены камеры справа внизу, только при включённой камере.
        if (participant.isLocal && participant.isCameraEnabled) {
            // The switch-camera button only calls onSwitchCamera; which camera is active reaches
            // this tile again through participant.isFrontCamera, which drives the mirroring.
            IconButton(
                onClick = onSwitchCamera,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(4.dp)
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.4f))
            ) {
                Icon(
                    imageVector = Icons.Filled.Cameraswitch,
                    contentDescription = stringResource(R.string.call_control_switch_camera),
                    tint = Color.White,
                    modifier = Modifier.size(18.dp)
                )
            }
        }
    }
}

/**
 * Плитка с видео — [TextureViewRenderer] внутри [AndroidView]. Renderer инициализируется через
 * комнату и подключается к треку; при уходе из композиции снимается с трека и освобождается.
 */
@Composable
private fun GroupVideoTile(
    room: Room,
    track: VideoTrack,
    mirror: Boolean,
    modifier: Modifier = Modifier
) {
    // Holds the view created in the AndroidView factory so the DisposableEffect can reach it when
    // the track changes.
    var renderer by remember { mutableStateOf<TextureViewRenderer?>(null) }

    // The effect is keyed on the track. When a different track arrives, onDispose detaches the
    // renderer from the old track and the new run attaches it to the new one. On the very first
    // run the renderer may still be null, which is why the factory attaches the view itself.
    DisposableEffect(track) {
        renderer?.let { track.addRenderer(it) }
        onDispose {
            renderer?.let { track.removeRenderer(it) }
        }
    }

    // The factory runs once per view. The update block runs on recomposition, so a change of
    // mirror, such as switching cameras, is applied to the existing view. onRelease detaches the
    // view from the track and releases it when the view leaves composition.
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            TextureViewRenderer(ctx).also { view ->
                room.initVideoRenderer(view)
                // Mirroring is set before the view is attached to the track, so the first frames
                // already use the right orientation.
                view.setMirror(mirror)
                renderer = view
                // The renderer is initialized through the room on the line above before it is
                // attached here.
                track.addRenderer(view)
            }
        },
        update = { view ->
            view.setMirror(mirror)
        },
        onRelease = { view ->
            track.removeRenderer(view)
            view.release()
        }
    )
}
