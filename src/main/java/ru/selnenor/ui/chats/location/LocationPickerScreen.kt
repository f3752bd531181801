/*
 * Shows a full-screen map with a marker pinned at the centre of the view and returns the map
 * centre plus a PNG picture of the map when the user confirms. The camera starts at the device's
 * last known location, or at DEFAULT_POINT when there is none or no permission. The "my location"
 * button either recentres at once or first asks for fine-location permission. On confirm, the
 * screen hides the marker, waits two frames, reads the camera target and grabs the map's inner
 * TextureView or SurfaceView. That bitmap is scaled to at most 720 px wide and written to the
 * cache directory before onConfirm is called.
 */
package ru.selnenor.ui.chats.location

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.mapview.MapView

import java.io.File
import java.io.FileOutputStream

import kotlin.coroutines.resume

import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import ru.selnenor.R
import ru.selnenor.ui.theme.LocalAppColors

/** Москва — запасная точка, если координаты устройства недоступны. */
private val DEFAULT_POINT = Point(55.751244, 37.618423)

/**
 * Полноэкранная карта выбора геопозиции: точка берётся из центра
 * видимой области (иконка маркера зафиксирована по центру). По центру расположен
 * MapView, поэтому [MapView.getMapWindow].map.cameraPosition.getTarget() всегда
 * возвращает координаты маркера.
 *
 * Камера стартует с последней известной позиции пользователя; кнопка "моя локация"
 * переносит камеру на неё.
 *
 * @param onDismiss закрыть без отправки.
 * @param onConfirm отправить геопозицию: (широта, долгота, файл-снимок карты).
 */
@Composable
fun LocationPickerScreen(
    onDismiss: () -> Unit,
    onConfirm: (lat: Double, lon: Double, snapshot: File) -> Unit,
) {
    // Nothing in this composable checks the location lookup or snapshot for failure beyond null
    // results, so every map or file error ends up as a Toast rather than an exception.
    val colors = LocalAppColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Гарантируем инициализацию MapKit.
    remember { MapKitLazyInit.ensure(context) }

    // Идёт захват снимка — на время скрываем маркер и блокируем кнопку.
    var capturing by remember { mutableStateOf(false) }
    // Ссылка на MapView — нужна для перемещения камеры в "моя локация" и захвата снимка.
    val mapViewRef = remember { mutableStateOf<MapView?>(null) }

    // Перенос камеры на последнюю известную позицию пользователя.
    val moveToUser: () -> Unit = remember(context) {
        {
            // Does nothing until the AndroidView factory has stored the MapView, so a tap before
            // the map exists is silently ignored.
            mapViewRef.value?.let { mv ->
                if (ContextCompatChecks.hasLocationPermission(context)) {
                    // A null last-known point leaves the camera where it is; a failing move is
                    // swallowed by runCatching.
                    lastKnownPoint(context)?.let { p ->
                        runCatching { mv.mapWindow.map.move(CameraPosition(p, 16f, 0f, 0f)) }
                    }
                }
            }
        }
    }
    // The permission result re-enters moveToUser on grant, so one button press can end in a camera
    // move after the system dialog closes; on denial only a Toast is shown.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) moveToUser()
        else Toast.makeText(context, context.getString(R.string.location_permission_needed), Toast.LENGTH_SHORT).show()
    }
    // Asks for ACCESS_FINE_LOCATION only when the permission check fails, so users who already
    // granted it never see the dialog.
    val requestUserLocation: () -> Unit = remember(context, permLauncher, moveToUser) {
        {
            if (ContextCompatChecks.hasLocationPermission(context)) {
                moveToUser()
            } else {
                permLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(colors.scaffold)) {
        // The factory runs once per view creation and is the only place mapViewRef is set; later
        // steps that read the ref depend on this having happened.
        AndroidView(
            factory = { ctx ->
                MapView(ctx).also { mv ->
                    mapViewRef.value = mv
                    // Старт с последней известной позиции пользователя.
                    val startPoint = if (ContextCompatChecks.hasLocationPermission(ctx)) {
                        // With permission but no cached fix from any provider, the camera still
                        // falls back to DEFAULT_POINT.
                        lastKnownPoint(ctx) ?: DEFAULT_POINT
                    } else {
                        DEFAULT_POINT
                    }
                    // Start zoom is 15, one step wider than the zoom 16 used by the "my location"
                    // button.
                    runCatching { mv.mapWindow.map.move(CameraPosition(startPoint, 15f, 0f, 0f)) }
                }
            },
            modifier = Modifier.fillMaxSize(),
        )

        // Keyed on Unit, so MapKit and the view are started once when this enters composition and
        // stopped once when it leaves, in reverse order.
        DisposableEffect(Unit) {
            MapKitFactory.getInstance().onStart()
            mapViewRef.value?.onStart()
            onDispose {
                mapViewRef.value?.onStop()
                MapKitFactory.getInstance().onStop()
            }
        }

        // Маркер по центру — отображается поверх карты (скрываем во время захвата).
        if (!capturing) {
            // The offset lifts the icon so its bottom tip, not its middle, sits over the map
            // centre that the camera target reports.
            Icon(
                imageVector = Icons.Filled.LocationOn,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(y = (-22).dp)
                    .size(48.dp),
                tint = colors.error,
            )
        }

        // Верхняя панель: стрелка назад (закрыть) + заголовок.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The semi-transparent circle keeps the back arrow readable over any map colours
            // behind it.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(colors.scaffold.copy(alpha = 0.85f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.ArrowBack,
                    contentDescription = stringResource(R.string.action_back),
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .clickableNoRipple(onClick = onDismiss)
                        .padding(8.dp),
                    tint = colors.textPrimary,
                )
            }
            Spacer(Modifier.size(8.dp))
            Text(
                text = stringResource(R.string.location_send),
                color = colors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // Кнопка "моя локация" — сбоку справа.
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 16.dp, bottom = 88.dp)
                .navigationBarsPadding()
                .size(48.dp)
                .clip(CircleShape)
                .background(colors.cardBg)
                .clickableNoRipple(onClick = requestUserLocation),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.MyLocation,
                contentDescription = stringResource(R.string.location_my_location),
                modifier = Modifier.size(24.dp),
                tint = colors.primary,
            )
        }

        // Нижняя кнопка подтверждения.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 16.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(colors.primary)
                .clickableNoRipple(enabled = !capturing) {
                    // Without a MapView there is nothing to read or capture, so the tap is dropped
                    // with no feedback.
                    val mv = mapViewRef.value ?: return@clickableNoRipple
                    // The coroutine runs on the composition scope, so leaving the screen cancels a
                    // capture in progress.
                    scope.launch {
                        capturing = true
                        // Дать кадру(ам) отрисоваться без маркера перед захватом.
                        withFrameNanos { }
                        withFrameNanos { }
                        // The target is read before the snapshot is taken so the coordinates match
                        // the area in the picture; any error turns into null.
                        val point = runCatching { mv.mapWindow.map.cameraPosition.target }.getOrNull()
                        val snapshot = captureMapSnapshot(context, mv)
                        // Reset before calling onConfirm so the marker and button text return even
                        // if the caller keeps the screen open.
                        capturing = false
                        // Both parts are required: a position without a picture, or the reverse,
                        // is reported as one failure Toast.
                        if (point != null && snapshot != null) {
                            onConfirm(point.latitude, point.longitude, snapshot)
                        } else {
                            Toast.makeText(context, context.getString(R.string.location_snapshot_failed), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The spinner replaces the label while capturing, matching the disabled click state.
            if (capturing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            } else {
                Text(
                    text = stringResource(R.string.location_send),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/** Последняя известная позиция устройства (gps → network → passive) либо null. */
private fun lastKnownPoint(context: android.content.Context): Point? {
    // Checked again here because this helper is also reached from the view factory, which checks
    // its own context separately.
    if (!ContextCompatChecks.hasLocationPermission(context)) return null
    val lm = context.getSystemService(android.content.Context.LOCATION_SERVICE) as? LocationManager
        ?: return null
    // Providers are tried in order gps, network, passive; the first enabled provider with a
    // non-null cached fix wins, e.g. gps off and network with a fix gives the network point.
    return listOf(
        LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER,
        LocationManager.PASSIVE_PROVIDER,
    ).firstNotNullOfOrNull { prov ->
        runCatching {
            // A disabled provider or an exception from the location service gives null for that
            // provider and the search moves on.
            if (lm.isProviderEnabled(prov)) lm.getLastKnownLocation(prov) else null
        }.getOrNull()?.let { loc -> Point(loc.latitude, loc.longitude) }
    }
}

/**
 * Делает PNG-снимок видимой области карты по её внутреннему surface:
 * TextureView.getBitmap либо [PixelCopy] для SurfaceView.
 * Возвращает файл в cacheDir либо null, если снимок сделать не удалось.
 */
private suspend fun captureMapSnapshot(context: android.content.Context, mapRoot: View): File? {
    // Searches the MapView's hierarchy; a map drawing to neither view type yields no snapshot.
    val target = findCapturable(mapRoot) ?: return null
    val w = target.width
    val h = target.height
    // A view not yet laid out has zero size, and a bitmap cannot be made with zero width or
    // height.
    if (w <= 0 || h <= 0) return null

    // Bridges the TextureView's synchronous copy and PixelCopy's callback into one suspend result;
    // every branch resumes exactly once with a file or null.
    return suspendCancellableCoroutine { cont ->
        when (target) {
            is TextureView -> {
                // Reading the bitmap and writing the file both happen inside this call, so the
                // continuation is resumed before suspension returns.
                val bmp = runCatching { target.bitmap }.getOrNull()
                cont.resume(bmp?.let { runCatching { writeScaledPng(context, it) }.getOrNull() })
            }
            is SurfaceView -> {
                val surface = target.holder.surface
                // A missing or released surface cannot be copied, so null is returned without
                // starting PixelCopy.
                if (surface == null || !surface.isValid) {
                    cont.resume(null); return@suspendCancellableCoroutine
                }
                // The bitmap matches the view's size so PixelCopy fills it without scaling.
                val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                try {
                    // The callback is delivered on the main looper, so writeScaledPng runs on the
                    // main thread for this path.
                    PixelCopy.request(
                        target, bmp,
                        { result ->
                            val file = if (result == PixelCopy.SUCCESS) {
                                runCatching { writeScaledPng(context, bmp) }.getOrNull()
                            } else null
                            // Skips resuming if the coroutine was cancelled while the copy was
                            // pending.
                            if (cont.isActive) {
                                cont.resume(file)
                            }
                        },
                        Handler(Looper.getMainLooper()),
                    )
                } catch (e: Exception) {
                    // Covers PixelCopy refusing the request at call time; the same isActive guard
                    // is used.
                    if (cont.isActive) cont.resume(null)
                }
            }
            else -> cont.resume(null)
        }
    }
}

/** Рекурсивно ищет внутренний SurfaceView/TextureView MapView, из которого идёт рендер. */
private fun findCapturable(view: View): View? {
    // Returns the root itself when it already is a drawing surface.
    if (view is SurfaceView || view is TextureView) return view
    if (view is ViewGroup) {
        // Depth-first in child order; the first matching view found is returned and later siblings
        // are not visited.
        for (i in 0 until view.childCount) {
            findCapturable(view.getChildAt(i))?.let { return it }
        }
    }
    return null
}

/**
 * Writes the bitmap as PNG at quality 100 under cacheDir/chat_uploads and returns the new file;
 * I/O errors propagate to the runCatching callers.
 */
private fun writeScaledPng(context: android.content.Context, bmp: Bitmap): File {
    // Даунсэмплим во избежание гигантских файлов от поверхности карты.
    val maxW = 720
    // Only width is capped; e.g. 1080x2000 gives ratio 0.6666667 and a 720x1333 bitmap, while
    // 700x1500 is written unchanged.
    val scaled = if (bmp.width > maxW) {
        val ratio = maxW.toFloat() / bmp.width
        // The height is truncated by toInt, and the final true asks for filtered scaling.
        Bitmap.createScaledBitmap(bmp, maxW, (bmp.height * ratio).toInt(), true)
    } else bmp

    // mkdirs is a no-op when the folder already exists, so repeated captures share it.
    val cacheDir = File(context.cacheDir, "chat_uploads").apply { mkdirs() }
    // The name uses the current time in milliseconds, so two captures in the same millisecond
    // would target the same file.
    val file = File(cacheDir, "geo_${System.currentTimeMillis()}.png")
    FileOutputStream(file).use { out ->
        scaled.compress(Bitmap.CompressFormat.PNG, 100, out)
    }
    return file
}

/**
 * Forwards enabled and onClick to clickable unchanged; the enabled default of true leaves existing
 * callers active.
 */
private fun Modifier.clickableNoRipple(enabled: Boolean = true, onClick: () -> Unit): Modifier =
    clickable(enabled = enabled, onClick = onClick)
