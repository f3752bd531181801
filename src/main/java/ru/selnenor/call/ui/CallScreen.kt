/*
 * Draws the call screen for an audio or video call and drives the call through CallViewModel,
 * whose state flows it collects and renders. Required permissions are checked first, and
 * startOrAttach runs only once they are granted; a refusal leaves the screen through onBack. From
 * the local and remote video tracks it decides which feed fills the screen and which goes into the
 * draggable FloatingVideoWindow, and a tap on that window swaps them. The root box reports its
 * measured size into rootSize, which the window uses to compute its snap corners with
 * nearestCorner. rememberCallPipMode reports picture-in-picture mode, which hides the controls,
 * and an ended call closes the screen after a delay unless a privacy reason keeps a dialog open.
 */
package ru.selnenor.call.ui

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.PictureInPictureParams
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.text.format.DateUtils
import android.util.Rational
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.content.ContextCompat
import androidx.core.util.Consumer
import io.livekit.android.renderer.TextureViewRenderer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.SurfaceViewRenderer
import livekit.org.webrtc.VideoTrack
import kotlin.math.roundToInt

/**
 * End reasons that keep the screen open with a dismiss dialog instead of the timed auto-return.
 * Any other reason, including an unknown one, takes the two-second close path. The same set
 * selects the dialog branch in the bottom area of the screen.
 */
private val privacyBlockedReasons = setOf("privacy_blocked", "not_allowed")

/**
 * Size of the floating window. FloatingVideoWindow converts it to pixels for its corner positions
 * and for clamping drags, so changing it moves every corner.
 */
private val WINDOW_WIDTH = 120.dp
private val WINDOW_HEIGHT = 160.dp
/**
 * Gap between the floating window and the screen edges. It is also the lowest value a right or
 * bottom corner coordinate can take when the screen is too small to fit the window.
 */
private val WINDOW_MARGIN = 12.dp
/**
 * Extra space kept below the bottom corners, so that a window snapped to the bottom sits above the
 * bottom-aligned button row rather than over it.
 */
private val WINDOW_BOTTOM_RESERVE = 152.dp

/**
 * CallScreen — Compose UI для аудио/видеозвонка.
 *
 * Открыт fullscreen. Переключение аудио↔видео — кнопкой.
 *
 * Параметры:
 * - [calleeId] — ID вызываемого пользователя (для исходящих)
 * - [calleeName] — имя вызываемого (для показа)
 * - [callType] — "audio" или "video"
 * - [roomId] — LiveKit room (для входящих)
 * - [isIncoming] — входящий ли звонок
 * - [incomingCallId] — ID входящего звонка (для accept)
 * - [onBack] — callback при возврате
 */
@Composable
fun CallScreen(
    calleeId: String,
    calleeName: String,
    callType: String,
    roomId: String,
    isIncoming: Boolean = false,
    incomingCallId: String = "",
    onBack: () -> Unit,
    model: CallViewModel = androidx.lifecycle.viewmodel.compose.viewModel(
        factory = CallViewModelFactory(
            androidx.compose.ui.platform.LocalContext.current.applicationContext,
            CallUiRuntime.requireHost(),
        )
    )
) {
    // Null when the context is not an Activity. In that case the orientation lock and
    // keep-screen-on effects below do nothing.
    val context = LocalContext.current
    val activity = context as? Activity

    // Keyed on Unit, so this runs once while the screen stays in composition. It saves the
    // orientation the activity requested before, forces portrait, and restores the saved value on
    // dispose. Nothing is restored when there was no activity.
    DisposableEffect(Unit) {
        val previousOrientation = activity?.requestedOrientation
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        onDispose {
            if (previousOrientation != null) {
                activity?.requestedOrientation = previousOrientation
            }
        }
    }

    // Keeps the display awake for as long as the screen is shown. The flag is cleared again when
    // the screen leaves composition.
    DisposableEffect(Unit) {
        val window = activity?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        onDispose {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // Each flow is collected as Compose state, so every emission from the view model recomposes
    // the screen with the new value.
    val state by model.uiState.collectAsState()
    val remoteVideoTrack by model.remoteVideoTrack.collectAsState()
    val localVideoTrack by model.localVideoTrack.collectAsState()
    val isFrontCamera by model.isFrontCamera.collectAsState()

    // The three call-state flags decide which bottom area is drawn: incoming buttons, the privacy
    // dialog, or the active controls.
    val isIncomingCall = state.callState == CallState.INCOMING
    val isActive = state.callState == CallState.ACTIVE
    val isEnded = state.callState == CallState.ENDED
    // The remote feed counts only when a track exists, the remote side has video on, and the call
    // is ACTIVE. In RECONNECTING, for example, the video is hidden even if a track is still held.
    val remoteVideoReady = remoteVideoTrack != null && state.isRemoteVideoOn && isActive
    val localVideoReady = localVideoTrack != null && isActive && state.isCameraOn

    // Видео рисуем только когда трек есть, видео включено и звонок активен.
    //
    // showMainIsRemote = кто крупно на экране. По умолчанию собеседник; тапом по плавающему окошку
    // фиды меняются местами, но только когда доступны оба.
    val remoteActive = remoteVideoReady
    // The local feed likewise needs a track, the camera flag and an ACTIVE call.
    val localActive = localVideoReady
    // The swap is allowed only while both feeds are ready.
    val showsSplitFeeds = remoteActive && localActive
    // Saved across activity recreation. true means the remote feed is the large one, which is the
    // default.
    var showMainIsRemote by rememberSaveable { mutableStateOf(true) }
    // swapped falls back to false whenever either feed is missing, without resetting the saved
    // flag. With showMainIsRemote=false and the camera turned off, swapped=false,
    // showMain=remoteActive and showPip=false. When the camera returns, the swap comes back.
    val swapped = !showMainIsRemote && showsSplitFeeds
    // These four values route each track and its readiness to the large slot or the floating slot
    // according to swapped.
    val showMain = if (swapped) localActive else remoteActive
    val showPip = if (swapped) remoteActive else localActive
    val mainTrack = if (swapped) localVideoTrack else remoteVideoTrack
    val pipTrack = if (swapped) remoteVideoTrack else localVideoTrack
    // Auto-entry to picture-in-picture is armed only while a video feed fills the screen. An
    // audio-only call or a call with no large feed does not auto-enter.
    val isPip = rememberCallPipMode(callTypeVideo = showMain)

    // Размер корневого бокса — нужен FloatingVideoWindow, чтобы посадить плавающее окошко на ближайший угол.
    var rootSize by remember { mutableStateOf(IntSize.Zero) }

    // Status line for each call state. INCOMING chooses the video or audio wording from the
    // callType parameter, not from state.callType.
    val statusText = when (state.callState) {
        CallState.INCOMING -> stringResource(if (callType == "video") R.string.call_status_incoming_video else R.string.call_status_incoming_audio)
        CallState.CONNECTING -> stringResource(R.string.call_status_connecting)
        CallState.RINGING -> stringResource(R.string.call_status_ringing)
        // formatElapsedTime takes seconds. For example, a duration of 75 renders as 01:15.
        CallState.ACTIVE -> DateUtils.formatElapsedTime(state.callDuration)
        CallState.RECONNECTING -> stringResource(R.string.call_status_reconnecting)
        // Each known end reason maps to its own string, and hangup and remote_hangup share one.
        // Any other reason, including a null one, falls to the generic text.
        CallState.ENDED -> stringResource(
            when (state.endReason) {
                "missed" -> R.string.call_end_missed
                "rejected" -> R.string.call_end_rejected
                "busy" -> R.string.call_end_busy
                "hangup", "remote_hangup" -> R.string.call_end_hangup
                "no_connection" -> R.string.call_end_no_connection
                "connection_lost" -> R.string.call_end_connection_lost
                "not_allowed" -> R.string.call_end_not_allowed
                "privacy_blocked" -> R.string.call_end_privacy_blocked
                else -> R.string.call_end_generic
            }
        )
    }

    // Permission request
    val permissions = remember(callType) {
        // Video calls also require the camera. The array is rebuilt only when callType changes.
        if (callType == "video") {
            arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        } else {
            arrayOf(Manifest.permission.RECORD_AUDIO)
        }
    }
    val optionalPermissions = remember {
        // BLUETOOTH_CONNECT — runtime permission на Android 12+; запрашивается вместе с
        // обязательными, но отказ в нём звонок не прерывает.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // Requested together with the required permissions, but permissionsGranted never
            // checks it, so a refusal has no effect on the call.
            arrayOf(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            // Below Android 12 nothing optional is requested, so the launch sends only the
            // required set.
            emptyArray()
        }
    }

    // Starts from the current grant state of the required permissions only, and is rechecked when
    // callType changes. When it starts out true, no dialog is shown and the call starts at once.
    var permissionsGranted by remember(callType) {
        mutableStateOf(
            permissions.all {
                // A single missing required permission makes the whole flag false.
                ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
            }
        )
    }

    // The callback counts a permission as granted only when its entry is true, so a missing entry,
    // as in a cancelled dialog, counts as a refusal.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        permissionsGranted = permissions.all { result[it] == true }
        // Any refused required permission logs the refused names and leaves the screen. The
        // optional Bluetooth result is not looked at.
        if (!permissionsGranted) {
            model.logPermissionFailure(permissions.filter { result[it] != true })
            onBack()
        }
    }

    // Request camera permission when user taps "Show video" and permission isn't granted yet.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) model.enableVideo() else model.logPermissionFailure(listOf(Manifest.permission.CAMERA))
    }

    // Cancel incoming call notification when screen opens
    LaunchedEffect(Unit) {
        // Clears the incoming-call notification as soon as the screen appears, using the id the
        // host provides.
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(CallUiRuntime.requireHost().incomingCallNotificationId)
    }

    LaunchedEffect(calleeId, callType, roomId, isIncoming) {
        // Logged once for each distinct set of screen parameters, not on every recomposition.
        model.logCallScreenOpened(calleeId, callType, roomId, isIncoming)
    }

    // This is the only place the call is started. When the flag is false it launches the
    // permission request; the launcher callback then sets the flag to true, this effect runs again
    // because its key changed, and startOrAttach is called.
    LaunchedEffect(callType, permissionsGranted) {
        if (permissionsGranted) {
            model.logPermissionGranted(callType, permissions.toList())
            model.startOrAttach(calleeId, calleeName, callType, roomId, isIncoming, incomingCallId)
        } else {
            model.logPermissionRequest(callType, permissions.toList())
            // The required and optional permissions are asked for in a single system request.
            permissionLauncher.launch(permissions + optionalPermissions)
        }
    }

    // Авто-возврат через 2 секунды после завершения звонка, только когда причина — не приватность
    // и экран не в PiP. На приватной причине экран остаётся с диалогом.
    LaunchedEffect(state.ended, state.endReason, isPip) {
        // Because isPip is a key, a call that ends while in picture-in-picture does not close the
        // screen. When the user leaves that mode, the effect runs again and the two-second timer
        // starts. If the screen leaves composition first, the delay is cancelled and onBack is not
        // called.
        if (state.ended && state.endReason !in privacyBlockedReasons && !isPip) {
            delay(2000)
            onBack()
        }
    }

    // onSizeChanged comes after statusBarsPadding, so rootSize is the area below the status bar.
    // FloatingVideoWindow measures its corners within that area.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF1A1A2E))
            .statusBarsPadding()
            .onSizeChanged { rootSize = it },
    ) {
        // --- Крупный видео-фид (собеседник или, после свопа, наше превью). ---
        if (showMain) {
            // Зеркалируем только наш собственный фид с фронтальной камеры.
            VideoRenderer(
                track = mainTrack,
                eglBase = model.eglBase,
                modifier = Modifier.fillMaxSize(),
                mirror = swapped && isFrontCamera,
            )
        }

        // --- Аудиозвонок / нет видео: крупно показываем имя и статус, без видео. ---
        if (!showMain && isPip) {
            // PiP-режим: минимум chrome — просто имя и статус (показываем таймер или "подключение…").
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The name from call state wins. The calleeName parameter is shown only while that
                // name is empty.
                Text(
                    text = state.otherUserName.ifEmpty { calleeName },
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
                Text(
                    text = statusText,
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
        } else if (!showMain && !isPip) {
            // Full-screen layout used when no video fills the screen: avatar, name and status
            // centred on the screen.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // Avatar / initials
                val initial = (state.otherUserName.firstOrNull() ?: calleeName.firstOrNull() ?: '?')
                    .toString().uppercase()
                // The avatar letter is the first character of the state name, else of calleeName,
                // else '?', in upper case. For the name anna it shows A.
                Box(
                    modifier = Modifier
                        .size(96.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF4A6FA5)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = initial,
                        color = Color.White,
                        fontSize = 36.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }

                Spacer(Modifier.height(24.dp))

                // Имя
                Text(
                    text = state.otherUserName.ifEmpty { calleeName },
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )

                Spacer(Modifier.height(8.dp))

                // Status
                Text(
                    text = statusText,
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 16.sp,
                )
            }
        }

        // --- Оверлей таймера поверх видео, когда видео крупно и мы не в PiP-режиме. ---
        if (showMain && !isPip) {
            // showMain is true only during an ACTIVE call, so this overlay always shows a running
            // timer, never a connecting or ended status.
            Text(
                text = DateUtils.formatElapsedTime(state.callDuration),
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 8.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.Black.copy(alpha = 0.35f))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                color = Color.White,
                fontSize = 13.sp,
            )
        }

        // --- Второй видео-фид в плавающем окошке (после свопа — собеседник).
        // Тап по окошку меняет фиды местами, если доступны оба. ---
        if (showPip && !isPip) {
            // The floating window shows the other feed. A tap swaps the feeds only while both are
            // ready. The camera switch is passed only when the window holds the local feed, and
            // null hides its button.
            FloatingVideoWindow(
                track = pipTrack,
                base = model.eglBase,
                // Свёрнутый фид-превью зеркалим только вне свапа.
                mirror = !swapped && isFrontCamera,
                rootSize = rootSize,
                onTap = {
                    if (showsSplitFeeds) showMainIsRemote = !showMainIsRemote
                },
                // Переключение камеры — только когда в окошке наш фид (не в свапе).
                onSwitchCamera = if (swapped) null else model::switchCamera,
            )
        }

        // Кнопка переключения камеры, когда крупно показан наш фид. В обычном режиме она
        // в углу плавающего окошка (см. FloatingVideoWindow).
        if (swapped && !isPip) {
            // When the local feed fills the screen, the floating window holds the remote feed, so
            // the camera switch moves to this corner button.
            IconButton(
                onClick = { model.switchCamera() },
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(12.dp)
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.4f)),
            ) {
                Icon(
                    imageVector = remember {
                        // Built inside remember so the path is constructed once while this button
                        // stays in composition, not on every recomposition.
                        ImageVector.Builder(
                            defaultWidth = 20.dp,
                            defaultHeight = 20.dp,
                            viewportWidth = 24f,
                            viewportHeight = 24f,
                            autoMirror = true,
                        ).apply {
                            path(fill = SolidColor(Color.White)) {
                                moveTo(20f, 5f); horizontalLineToRelative(-3.17f); lineTo(15f, 3f)
                                horizontalLineTo(9f); lineTo(7.17f, 5f); horizontalLineTo(4f)
                                curveToRelative(-1.1f, 0f, -2f, 0.9f, -2f, 2f); verticalLineToRelative(12f)
                                curveToRelative(0f, 1.1f, 0.9f, 2f, 2f, 2f); horizontalLineToRelative(16f)
                                curveToRelative(1.1f, 0f, 2f, -0.9f, 2f, -2f); verticalLineTo(7f)
                                curveToRelative(0f, -1.1f, -0.9f, -2f, -2f, -2f); close()
                                moveTo(12f, 18f); curveToRelative(-2.76f, 0f, -5f, -2.24f, -5f, -5f)
                                reflectiveCurveToRelative(2.24f, -5f, 5f, -5f); reflectiveCurveToRelative(5f, 2.24f, 5f, 5f)
                                reflectiveCurveTo(14.76f, 18f, 12f, 18f); close()
                                moveTo(8.2f, 13f); curveToRelative(0f, 3.87f, 3.13f, 7f, 7f, 7f)
                                lineToRelative(-1.37f, -1.37f); curveToRelative(-0.36f, 0.14f, -0.75f, 0.21f, -1.13f, 0.21f)
                                curveToRelative(-1.88f, 0f, -3.38f, -1.5f, -3.38f, -3.37f)
                                curveToRelative(0f, -0.38f, 0.07f, -0.77f, 0.2f, -1.13f); close()
                                moveTo(15.8f, 13f); lineToRelative(-1.37f, -1.37f)
                                curveToRelative(0.36f, -0.14f, 0.75f, -0.21f, 1.13f, -0.21f)
                                curveToRelative(1.88f, 0f, 3.37f, 1.5f, 3.37f, 3.37f)
                                curveToRelative(0f, 0.38f, -0.07f, 0.77f, -0.2f, 1.13f); close()
                            }
                        }.build()
                    },
                    contentDescription = null,
                    tint = Color.White,
                )
            }
        }

        // --- Incoming call UI ---
        if (isIncomingCall && !isPip) {
            // Accept and decline buttons, drawn only while the state is INCOMING and the activity
            // is not in picture-in-picture.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 48.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Decline
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Declining closes the screen at once instead of waiting for the ended state
                    // and the timed return.
                    IconButton(
                        onClick = {
                            model.rejectCall(state.callId)
                            onBack()
                        },
                        modifier = Modifier
                            .size(64.dp)
                            .clip(CircleShape)
                            .background(Color(0xFFE53935)),
                    ) {
                        // Handset glyph rotated 135° — hang-up.
                        Icon(
                            imageVector = remember {
                                // The icon is built once by remember. The rotation is applied at
                                // draw time through graphicsLayer, so the path itself is not
                                // changed.
                                ImageVector.Builder(
                                    defaultWidth = 28.dp,
                                    defaultHeight = 28.dp,
                                    viewportWidth = 24f,
                                    viewportHeight = 24f,
                                    autoMirror = true,
                                ).apply {
                                    path(fill = SolidColor(Color.White)) {
                                        moveTo(6.62f, 10.79f)
                                        curveToRelative(1.44f, 2.83f, 3.76f, 5.14f, 6.59f, 6.59f)
                                        lineToRelative(2.2f, -2.2f)
                                        curveToRelative(0.27f, -0.27f, 0.67f, -0.36f, 1.02f, -0.24f)
                                        curveToRelative(1.12f, 0.37f, 2.33f, 0.57f, 3.57f, 0.57f)
                                        curveToRelative(0.55f, 0f, 1f, 0.45f, 1f, 1f)
                                        lineTo(20f, 21f)
                                        curveToRelative(0f, 0.55f, -0.45f, 1f, -1f, 1f)
                                        curveTo(9.41f, 22f, 2f, 14.59f, 2f, 5f)
                                        curveToRelative(0f, -0.55f, 0.45f, -1f, 1f, -1f)
                                        horizontalLineToRelative(3.5f)
                                        curveToRelative(0.55f, 0f, 1f, 0.45f, 1f, 1f)
                                        curveToRelative(0f, 1.25f, 0.2f, 2.45f, 0.57f, 3.57f)
                                        curveToRelative(0.11f, 0.35f, 0.03f, 0.74f, -0.25f, 1.02f)
                                        lineToRelative(-2.2f, 2.2f)
                                        close()
                                    }
                                }.build()
                            },
                            contentDescription = stringResource(R.string.call_decline),
                            tint = Color.White,
                            modifier = Modifier.graphicsLayer { rotationZ = 135f },
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = stringResource(R.string.call_decline),
                        color = Color.White.copy(alpha = 0.8f),
                        fontSize = 13.sp,
                    )
                }

                // Accept
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Accept passes the id, type and name from call state, not the screen
                    // parameters. The screen stays open, and the active controls replace these
                    // buttons once the state leaves INCOMING.
                    IconButton(
                        onClick = {
                            model.acceptCall(
                                state.callId,
                                state.callType,
                                state.otherUserName,
                            )
                        },
                        modifier = Modifier
                            .size(64.dp)
                            .clip(CircleShape)
                            .background(Color(0xFF4CAF50)),
                    ) {
                        Icon(
                            imageVector = remember {
                                ImageVector.Builder(
                                    defaultWidth = 28.dp,
                                    defaultHeight = 28.dp,
                                    viewportWidth = 24f,
                                    viewportHeight = 24f,
                                    autoMirror = true,
                                ).apply {
                                    path(fill = SolidColor(Color.White)) {
                                        moveTo(6.62f, 10.79f)
                                        curveToRelative(1.44f, 2.83f, 3.76f, 5.14f, 6.59f, 6.59f)
                                        lineToRelative(2.2f, -2.2f)
                                        curveToRelative(0.27f, -0.27f, 0.67f, -0.36f, 1.02f, -0.24f)
                                        curveToRelative(1.12f, 0.37f, 2.33f, 0.57f, 3.57f, 0.57f)
                                        curveToRelative(0.55f, 0f, 1f, 0.45f, 1f, 1f)
                                        lineTo(20f, 21f)
                                        curveToRelative(0f, 0.55f, -0.45f, 1f, -1f, 1f)
                                        curveTo(9.41f, 22f, 2f, 14.59f, 2f, 5f)
                                        curveToRelative(0f, -0.55f, 0.45f, -1f, 1f, -1f)
                                        horizontalLineToRelative(3.5f)
                                        curveToRelative(0.55f, 0f, 1f, 0.45f, 1f, 1f)
                                        curveToRelative(0f, 1.25f, 0.2f, 2.45f, 0.57f, 3.57f)
                                        curveToRelative(0.11f, 0.35f, 0.03f, 0.74f, -0.25f, 1.02f)
                                        lineToRelative(-2.2f, 2.2f)
                                        close()
                                    }
                                }.build()
                            },
                            contentDescription = stringResource(R.string.call_accept),
                            tint = Color.White,
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = stringResource(R.string.call_accept),
                        color = Color.White.copy(alpha = 0.8f),
                        fontSize = 13.sp,
                    )
                }
            }
        } else if (state.ended && state.endReason in privacyBlockedReasons && !isPip) {
            // Звонок не удался из-за приватности. Показываем сообщение и оставляем экран
            // открытым, пока пользователь его не закроет.
            val (title, message) = when (state.endReason) {
                "privacy_blocked" -> stringResource(R.string.call_privacy_blocked_title) to stringResource(R.string.call_privacy_blocked_body)
                "not_allowed" -> stringResource(R.string.call_end_not_allowed) to stringResource(R.string.call_not_allowed_body)
                else -> stringResource(R.string.call_failed_title) to stringResource(R.string.call_failed_body)
            }
            // Both dismissing the dialog and its button call onBack. For these reasons the screen
            // stays open until the user closes it, because the auto-return effect skips them.
            AlertDialog(
                onDismissRequest = onBack,
                confirmButton = {
                    TextButton(onClick = onBack) {
                        Text(stringResource(R.string.dialog_dismiss))
                    }
                },
                title = { Text(title) },
                text = { Text(message) },
            )
        } else if (!isEnded && !isPip) {
            // --- Active call controls ---
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 48.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Speaker
                CallControlButton(
                    if (state.isSpeakerOn) Icons.AutoMirrored.Filled.VolumeUp else Icons.Default.VolumeOff,
                    stringResource(R.string.call_control_speaker),
                    state.isSpeakerOn,
                    { model.toggleSpeaker() },
                )

                // Video toggle — turn the local camera feed on/off mid-call. Audio keeps running.
                // Requests the camera permission if it isn't granted yet.
                CallControlButton(
                    if (state.isCameraOn) Icons.Default.Videocam else Icons.Default.VideocamOff,
                    stringResource(if (state.isCameraOn) R.string.call_control_video_hide else R.string.call_control_video_show),
                    state.isCameraOn,
                    {
                        // Turning the camera off needs no check. Turning it on goes straight to
                        // enableVideo when CAMERA is already granted, and otherwise asks for it
                        // first.
                        if (state.isCameraOn) {
                            model.disableVideo()
                        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            model.enableVideo()
                        } else {
                            // The result comes back in cameraPermissionLauncher, which enables
                            // video on a grant and only logs on a refusal. An audio call can
                            // therefore gain video in the middle of the call.
                            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                        }
                    },
                )

                // Mute
                CallControlButton(
                    if (state.isMuted) Icons.Default.MicOff else Icons.Default.Mic,
                    stringResource(if (state.isMuted) R.string.call_control_unmute else R.string.call_control_mute),
                    !state.isMuted,
                    { model.toggleMute() },
                )

                // Hangup
                IconButton(
                    onClick = { model.hangup() },
                    modifier = Modifier
                        .size(64.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFE53935)),
                ) {
                    // Hang-up handset glyph.
                    Icon(
                        imageVector = remember {
                            // hangup does not call onBack. The screen closes through the
                            // auto-return effect once the state ends, unless the reason is a
                            // privacy one or the activity is in picture-in-picture.
                            ImageVector.Builder(
                                defaultWidth = 28.dp,
                                defaultHeight = 28.dp,
                                viewportWidth = 24f,
                                viewportHeight = 24f,
                                autoMirror = true,
                            ).apply {
                                path(fill = SolidColor(Color.White)) {
                                    moveTo(6.62f, 10.79f)
                                    curveToRelative(1.44f, 2.83f, 3.76f, 5.14f, 6.59f, 6.59f)
                                    lineToRelative(2.2f, -2.2f)
                                    curveToRelative(0.27f, -0.27f, 0.67f, -0.36f, 1.02f, -0.24f)
                                    curveToRelative(1.12f, 0.37f, 2.33f, 0.57f, 3.57f, 0.57f)
                                    curveToRelative(0.55f, 0f, 1f, 0.45f, 1f, 1f)
                                    lineTo(20f, 21f)
                                    curveToRelative(0f, 0.55f, -0.45f, 1f, -1f, 1f)
                                    curveTo(9.41f, 22f, 2f, 14.59f, 2f, 5f)
                                    curveToRelative(0f, -0.55f, 0.45f, -1f, 1f, -1f)
                                    horizontalLineToRelative(3.5f)
                                    curveToRelative(0.55f, 0f, 1f, 0.45f, 1f, 1f)
                                    curveToRelative(0f, 1.25f, 0.2f, 2.45f, 0.57f, 3.57f)
                                    curveToRelative(0.11f, 0.35f, 0.03f, 0.74f, -0.25f, 1.02f)
                                    lineToRelative(-2.2f, 2.2f)
                                    close()
                                }
                            }.build()
                        },
                        contentDescription = stringResource(R.string.call_hangup),
                        tint = Color.White,
                    )
                }
            }
        }
    }
}

/**
 * Renders a LiveKit [VideoTrack] into a SurfaceViewRenderer via the AndroidView interop.
 * [mirror] horizontally flips the frame — for the front-camera local preview so it acts
 * like a mirror (matches what the user expects when filming themselves).
 */
@Composable
fun VideoRenderer(
    track: VideoTrack?,
    eglBase: EglBase,
    modifier: Modifier = Modifier,
    mirror: Boolean = false,
) {
    // Holds the SurfaceViewRenderer that the factory creates, so the effect below can attach the
    // track to it and detach it again.
    var renderer by remember { mutableStateOf<SurfaceViewRenderer?>(null) }

    // Keyed on the track. When the track changes, the sink is removed from the old track and added
    // to the new one.
    DisposableEffect(track) {
        track?.addSink(renderer)
        onDispose { track?.removeSink(renderer) }
    }

    // The factory runs once for each view. The view is set up with the shared EGL context from the
    // caller, aspect-fill scaling and the hardware scaler, and is then attached to the current
    // track.
    androidx.compose.ui.viewinterop.AndroidView(
        factory = { ctx ->
            SurfaceViewRenderer(ctx).apply {
                // init must come before any frame is drawn. Both renderers on this screen receive
                // model.eglBase, so they share one EGL context.
                init(eglBase.eglBaseContext, null)
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                setMirror(mirror)
                setEnableHardwareScaler(true)
                renderer = this
                track?.addSink(this)
            }
        },
        // Re-applies the mirror flag when it changes.
        update = { it.setMirror(mirror) },
        modifier = modifier,
        onRelease = { view ->
            track?.removeSink(view)
            view.release()
        },
    )
}

/**
 * Отслеживает PiP-режим активности и настраивает параметры входа в PiP.
 */
@Composable
private fun rememberCallPipMode(callTypeVideo: Boolean): Boolean {
    // Without a ComponentActivity this always returns false, so every picture-in-picture branch of
    // the screen stays off.
    val context = LocalContext.current
    val activity = context as? ComponentActivity ?: return false

    // Starts from the activity's current mode and is then kept in sync by the listener below,
    // which recomposes the caller on each change.
    var isPip by remember { mutableStateOf(activity.isInPictureInPictureMode) }
    DisposableEffect(activity) {
        val listener = Consumer<PictureInPictureModeChangedInfo> { info ->
            isPip = info.isInPictureInPictureMode
        }
        // The listener is removed on dispose, so a recreated activity does not keep a callback
        // into a stale state.
        activity.addOnPictureInPictureModeChangedListener(listener)
        onDispose { activity.removeOnPictureInPictureModeChangedListener(listener) }
    }

    // PiP params; auto-enter on Android 12+.
    DisposableEffect(activity, callTypeVideo) {
        // The 9:16 aspect ratio matches the portrait orientation the screen locks to.
        val builder = PictureInPictureParams.Builder().setAspectRatio(Rational(9, 16))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later, the system enters picture-in-picture by itself when the
            // user leaves, and only while a video feed is large. The params are set again whenever
            // that flag changes.
            builder.setAutoEnterEnabled(callTypeVideo)
        }
        val params = builder.build()
        activity.setPictureInPictureParams(params)

        // On API 31+ setAutoEnterEnabled handles Home routing automatically.
        // On older APIs we enter PiP manually via onUserLeaveHint.
        val onLeave = Runnable {
            // This path applies only below Android 12 and only with video. runCatching swallows
            // any exception from the entry attempt, leaving the activity as it was.
            if (callTypeVideo && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                runCatching { activity.enterPictureInPictureMode(params) }
            }
        }
        // Registered again each time callTypeVideo changes, and the previous listener is removed
        // on dispose, so only one listener is active at a time.
        activity.addOnUserLeaveHintListener(onLeave)

        onDispose { activity.removeOnUserLeaveHintListener(onLeave) }
    }
    return isPip
}

/**
 * Плавающее окошко второго видео-фида. Перетаскивается и прилипает к ближайшему углу,
 * тап вызывает [onTap]. [onSwitchCamera] — переключение фронтальной/задней камеры или null,
 * если в окошке не наш фид.
 */
@Composable
private fun FloatingVideoWindow(
    track: VideoTrack?,
    base: EglBase,
    mirror: Boolean,
    rootSize: IntSize,
    onTap: () -> Unit,
    onSwitchCamera: (() -> Unit)?,
) {
    // Density turns the dp sizes into pixels, because the offset, drag and corner math all work in
    // pixels.
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // The gesture block outlives recompositions, so it calls the latest onTap (whether both feeds
    // are ready changes while the window is shown).
    val currentOnTap by rememberUpdatedState(onTap)
    // Pixel sizes. On a density of 2.75 the window is 330×440 px, the margin 33 px and the bottom
    // reserve 418 px.
    val windowWPx = with(density) { WINDOW_WIDTH.toPx() }
    val windowHPx = with(density) { WINDOW_HEIGHT.toPx() }
    val marginPx = with(density) { WINDOW_MARGIN.toPx() }
    val bottomReservePx = with(density) { WINDOW_BOTTOM_RESERVE.toPx() }

    // Левый верхний угол окошка в каждом из четырёх углов экрана; пусто, пока размер не известен.
    val cornerPositions = remember(rootSize, windowWPx, windowHPx) {
        // Until the root has been measured there are no corners. The window then keeps its zero
        // offset and does not snap.
        if (rootSize == IntSize.Zero) return@remember emptyList<Offset>()
        val L = marginPx
        // Example: for a 1080×2000 px root, R=1080-330-33=717 and B=2000-440-418=1142. On a root
        // too narrow or too short, these values are raised to the margin, so the right or bottom
        // corners fall onto the left or top ones.
        val R = (rootSize.width - windowWPx - marginPx).coerceAtLeast(marginPx)
        val T = marginPx
        val B = (rootSize.height - windowHPx - bottomReservePx).coerceAtLeast(marginPx)
        // The order matters: the first entry, top-right, is where the window first appears, and
        // nearestCorner keeps the earlier entry on a tie.
        listOf(
            Offset(R, T),  // top-right (default)
            Offset(L, T),  // top-left
            Offset(R, B),  // bottom-right
            Offset(L, B),  // bottom-left
        )
    }

    // The window's current top-left position.
    val windowOffset = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    // Tells the first placement apart from later changes in root size.
    var initialized by remember { mutableStateOf(false) }

    // Runs whenever the corners change. The first time, the window jumps to top-right. After a
    // resize, it jumps to the new corner nearest its old position, so it never stays where the old
    // layout put it.
    LaunchedEffect(cornerPositions) {
        if (cornerPositions.isEmpty()) return@LaunchedEffect
        if (!initialized) {
            windowOffset.snapTo(cornerPositions.first())
            initialized = true
        } else {
            // Just snap to the corner closest to the floating position.
            windowOffset.snapTo(nearestCorner(cornerPositions, windowOffset.value))
        }
    }

    // Drag moves the window, release snaps it to the nearest corner; a tap without drag calls onTap.
    Box(
        modifier = Modifier.offset {
            // The offset is read inside the lambda, during placement, so each drag step or
            // animation frame moves the window without recomposing the screen.
            IntOffset(
                windowOffset.value.x.roundToInt(),
                windowOffset.value.y.roundToInt(),
            )
        }
            .size(WINDOW_WIDTH, WINDOW_HEIGHT)
            .clip(RoundedCornerShape(14.dp))
            .pointerInput(cornerPositions) {
                // Keyed on cornerPositions, so a resize restarts the gesture handler with the
                // current corners and root size for clamping and snapping.
                awaitEachGesture {
                    // requireUnconsumed=false makes a press that starts on the switch-camera
                    // button still tracked here, so the window can be dragged from the button too.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    val pointer = down.id
                    var dragged = false
                    // A release that a child consumed was that child's click, not a tap on the window.
                    var childClicked = false
                    try {
                        while (true) {
                            val ev = awaitPointerEvent()
                            // Only the first pointer is followed. If its change is missing from an
                            // event, the loop stops and the finally block decides between tap and
                            // drag.
                            val ch = ev.changes.firstOrNull { it.id == pointer } ?: break
                            if (ch.changedToUpIgnoreConsumed()) {
                                // IconButton consumes the release it treats as its click. A
                                // consumed release therefore marks a child click, and onTap is not
                                // called.
                                childClicked = ch.isConsumed
                                break
                            }
                            val move = ch.positionChange()
                            // No touch-slop threshold is applied, so any non-zero movement counts
                            // as a drag and suppresses onTap for that gesture.
                            if (move != Offset.Zero) {
                                dragged = true
                                scope.launch {
                                    // While dragging, the window is clamped only to the root
                                    // bounds, ignoring margin and reserve. Example: at x=700 a
                                    // move of +100 on a 1080 px root gives 800, which is capped at
                                    // 1080-330=750. Corners apply only on release.
                                    val nx = (windowOffset.value.x + move.x)
                                        .coerceIn(0f, (rootSize.width - windowWPx).coerceAtLeast(0f))
                                    val ny = (windowOffset.value.y + move.y)
                                        .coerceIn(0f, (rootSize.height - windowHPx).coerceAtLeast(0f))
                                    windowOffset.snapTo(Offset(nx, ny))
                                }
                            }
                        }
                    } finally {
                        // finally also runs when the gesture coroutine is cancelled, so a drag
                        // interrupted by a restart still snaps to a corner.
                        if (dragged) {
                            scope.launch {
                                val target = nearestCorner(cornerPositions, windowOffset.value)
                                // A bouncy, low-stiffness spring carries the window from the
                                // release point to the nearest corner.
                                windowOffset.animateTo(
                                    targetValue = target,
                                    animationSpec = spring(
                                        dampingRatio = Spring.DampingRatioMediumBouncy,
                                        stiffness = Spring.StiffnessLow,
                                    ),
                                )
                            }
                        } else if (!childClicked) {
                            currentOnTap()
                        }
                    }
                }
            },
    ) {
        // The video fills the rounded window, and the button is drawn above it in the same box.
        FloatingVideoRenderer(
            track = track,
            base = base,
            mirror = mirror,
            modifier = Modifier.fillMaxSize(),
        )
        // Switch-camera button — bottom-right corner of the small window. Shown only when
        // [onSwitchCamera] is non-null (i.e. this is the local-camera window).
        if (onSwitchCamera != null) {
            // The button's click consumes the release, which lets the gesture handler above tell a
            // button press from a tap on the window.
            IconButton(
                onClick = onSwitchCamera,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(4.dp)
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.4f)),
            ) {
                // Vector switch-camera glyph (a camera body with rotate arrows).
                Icon(
                    imageVector = remember {
                        // Built once through remember, like the other icons on this screen.
                        ImageVector.Builder(
                            defaultWidth = 16.dp,
                            defaultHeight = 16.dp,
                            viewportWidth = 24f,
                            viewportHeight = 24f,
                            autoMirror = true,
                        ).apply {
                            path(fill = androidx.compose.ui.graphics.SolidColor(Color.White)) {
                                // Camera body outline + rotate arrows in a 24×24 viewport.
                                moveTo(20f, 5f)
                                horizontalLineTo(16.83f)
                                lineTo(15f, 3f)
                                horizontalLineTo(9f)
                                lineTo(7.17f, 5f)
                                horizontalLineTo(4f)
                                curveToRelative(-1.1f, 0f, -2f, 0.9f, -2f, 2f)
                                verticalLineToRelative(12f)
                                curveToRelative(0f, 1.1f, 0.9f, 2f, 2f, 2f)
                                horizontalLineToRelative(16f)
                                curveToRelative(1.1f, 0f, 2f, -0.9f, 2f, -2f)
                                verticalLineTo(7f)
                                curveToRelative(0f, -1.1f, -0.9f, -2f, -2f, -2f)
                                close()
                                moveTo(12f, 18f)
                                curveToRelative(-2.76f, 0f, -5f, -2.24f, -5f, -5f)
                                reflectiveCurveToRelative(2.24f, -5f, 5f, -5f)
                                reflectiveCurveToRelative(5f, 2.24f, 5f, 5f)
                                reflectiveCurveTo(14.76f, 18f, 12f, 18f)
                                close()
                                moveTo(8.2f, 13f)
                                curveToRelative(0f, 3.87f, 3.13f, 7f, 7f, 7f)
                                lineToRelative(-1.37f, -1.37f)
                                curveToRelative(-0.36f, 0.14f, -0.75f, 0.21f, -1.13f, 0.21f)
                                curveToRelative(-1.88f, 0f, -3.38f, -1.5f, -3.38f, -3.37f)
                                curveToRelative(0f, -0.38f, 0.07f, -0.77f, 0.2f, -1.13f)
                                close()
                                moveTo(15.8f, 13f)
                                lineToRelative(-1.37f, -1.37f)
                                curveToRelative(0.36f, -0.14f, 0.75f, -0.21f, 1.13f, -0.21f)
                                curveToRelative(1.88f, 0f, 3.37f, 1.5f, 3.37f, 3.37f)
                                curveToRelative(0f, 0.38f, -0.07f, 0.77f, -0.2f, 1.13f)
                                close()
                            }
                        }.build()
                    },
                    contentDescription = null,
                    tint = Color.White,
                )
            }
        }
    }
}

/**
 * Compares squared distances, which keeps the same order as real distances without a square root.
 * minByOrNull returns the first of several equal minima, and an empty list returns from unchanged.
 * Example: from (600,900) among the 1080×2000 corners, bottom-right (717,1142) gives
 * 117²+242²=72253, the smallest, so the window goes there.
 */
internal fun nearestCorner(
    corners: List<Offset>,
    from: Offset,
): Offset = corners.minByOrNull {
    val dx = it.x - from.x
    val dy = it.y - from.y
    dx * dx + dy * dy
} ?: from

/** TextureViewRenderer for the floating video window. */
@Composable
private fun FloatingVideoRenderer(
    track: VideoTrack?,
    base: EglBase,
    mirror: Boolean,
    modifier: Modifier = Modifier,
) {
    // Set by the factory. As a state value, its change from null to the view makes the effect
    // below run again.
    var renderer by remember { mutableStateOf<TextureViewRenderer?>(null) }

    // Keyed on both the track and the renderer, so the track is attached once the view exists and
    // again after any track change. The captured current makes dispose remove the same renderer
    // that was added.
    DisposableEffect(track, renderer) {
        val current = renderer
        current?.let { r -> track?.addSink(r) }
        onDispose { current?.let { r -> track?.removeSink(r) } }
    }

    androidx.compose.ui.viewinterop.AndroidView(
        factory = { ctx ->
            TextureViewRenderer(ctx).apply {
                // A TextureView-based renderer with the same EGL context, aspect-fill scaling and
                // mirror setup as the large feed. Unlike VideoRenderer, its factory does not
                // attach the track itself.
                init(base.eglBaseContext, null)
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                setMirror(mirror)
                setEnableHardwareScaler(true)
                renderer = this
            }
        },
        update = { it.setMirror(mirror) },
        modifier = modifier,
        onRelease = { view ->
            track?.removeSink(view)
            view.release()
        }
    )
}
