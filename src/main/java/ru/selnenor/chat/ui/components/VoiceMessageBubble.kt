package ru.selnenor.chat.ui.components

import android.util.Base64
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors
import kotlin.math.abs
import kotlin.math.max

/** Число столбцов волны. */
private const val BUCKET_COUNT = 64

/** Длительность анимации прогресса между двумя значениями позиции. */
private const val ANIM_DURATION_MS = 120

/**
 * Тело голосового сообщения: кнопка play/pause, волна с прогрессом
 * и таймкод текущая/всего. Воспроизведением управляет вызывающий код
 * через [isPlaying] и [onPlayPause].
 *
 * Позицию читаем через лямбду [positionMs] и `derivedStateOf` — внутрь
 * композиции ведёт только итоговая строка времени. Прогресс волны
 * читается внутри DrawScope-блока Canvas.
 *
 * [showTranscription] — показывать текст [transcriptionText] под
 * голосовым. [onTranscribe] — кнопка запроса распознавания; null —
 * кнопка скрыта. [isTranscribing] — запрос идёт, кнопка неактивна.
 */
@Composable
fun VoiceMessageBubble(
    isPlaying: Boolean,
    positionMs: () -> Long,
    durationMs: Long,
    waveform: String?,
    fallbackDurationMs: Int?,
    speed: Float,
    colors: ChatUiColors,
    outgoing: Boolean,
    onPlayPause: () -> Unit,
    onCycleSpeed: () -> Unit,
    showTranscription: Boolean = false,
    transcriptionText: String? = null,
    onTranscribe: (() -> Unit)? = null,
    isTranscribing: Boolean = false,
) {
    // Пока плеер не знает длительность — берём подсказку [fallbackDurationMs].
    val effectiveDurationMs = if (durationMs > 0L) {
        // A zero or negative player duration counts as unknown.
        durationMs
    } else if (fallbackDurationMs != null && fallbackDurationMs > 0) {
        fallbackDurationMs.toLong()
    } else {
        // Zero means no duration. The effect then does nothing, and the caption shows 0:00.
        0L
    }

    val buckets = remember(waveform) { decodeWaveform(waveform) }
    val timeText by remember(effectiveDurationMs, positionMs) {
        // Only a change in the finished string recomposes the caption. A new duration or position
        // lambda rebuilds the derived state, because both are remember keys.
        derivedStateOf { "${formatMs(positionMs())} / ${formatMs(effectiveDurationMs)}" }
    }
    // Анимируемый прогресс: плавно перетекает к значению из позиции
    // плеера, а не телепортируется.
    val displayProgress = remember { Animatable(0f) }

    // Эффект читает позицию плеера через snapshotFlow и ведёт по ней
    // анимацию прогресса.
    LaunchedEffect(positionMs, effectiveDurationMs, isPlaying, speed) {
        // With no known duration, this returns before any division by zero, and the progress keeps
        // its last value.
        if (effectiveDurationMs <= 0L) return@LaunchedEffect
        // Заглушка позиции — прогресс сбрасывается в ноль.
        if (positionMs === ZeroPositionMs) {
            displayProgress.snapTo(0f)
            return@LaunchedEffect
        }
        // Порог прыжка прогресса, выше которого значение снапится, а не анимируется.
        val snapThreshold = max(0.2f, speed * 300f / effectiveDurationMs)
        snapshotFlow {
            (positionMs().toFloat() / effectiveDurationMs).coerceIn(0f, 1f)
        }.collect { target ->
            val jumpDelta = abs(target - displayProgress.value)
            // Collect waits for each 120 ms animation to finish before it handles the next
            // position. Paused updates and jumps larger than the limit skip the animation.
            if (isPlaying && jumpDelta <= snapThreshold) {
                displayProgress.animateTo(
                    targetValue = target,
                    animationSpec = tween(
                        durationMillis = ANIM_DURATION_MS,
                        easing = LinearEasing,
                    ),
                )
            } else {
                // Пауза или большой прыжок — снапим сразу в цель.
                displayProgress.snapTo(target)
            }
        }
    }

    val playedColor = colors.primary
    val pendingColor = colors.textSecondary.copy(alpha = 0.35f)

    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(playedColor, CircleShape)
                    .clickable(onClick = onPlayPause),
                contentAlignment = Alignment.Center,
            ) {
                val icon = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow
                val labelRes = if (isPlaying) R.string.chat_action_pause else R.string.chat_action_play
                Icon(
                    icon,
                    contentDescription = stringResource(labelRes),
                    modifier = Modifier.size(22.dp),
                    tint = Color.White,
                )
            }
            Spacer(Modifier.width(10.dp))
            // The wave takes all the row width left after the button and the spacer.
            Box(modifier = Modifier.height(32.dp).weight(1f)) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // Читаем анимируемый прогресс прямо в DrawScope без рекомпозиции
                    drawWaveform(buckets, displayProgress.value, playedColor, pendingColor)
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        // Подпись под волной: таймкод, чип скорости и кнопка распознавания.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = timeText,
                color = colors.textSecondary,
                fontSize = 11.sp,
            )
            // Чип подсвечивается, когда скорость выше 1×.
            val speedActive = speed > 1.001f
            Surface(
                modifier = Modifier.clickable(onClick = onCycleSpeed),
                shape = RoundedCornerShape(10.dp),
                color = if (speedActive) colors.primary.copy(alpha = 0.18f) else pendingColor,
            ) {
                Text(
                    text = formatSpeed(speed),
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    color = if (speedActive) colors.primary else colors.textSecondary,
                    fontSize = 10.sp,
                )
            }
            // Кнопка запроса распознавания; пока запрос идёт — не кликается.
            if (onTranscribe != null) {
                Surface(
                    modifier = if (isTranscribing) Modifier else Modifier.clickable(onClick = onTranscribe),
                    shape = RoundedCornerShape(10.dp),
                    color = pendingColor,
                ) {
                    if (isTranscribing) {
                        // Спиннер вместо надписи — пока идёт запрос.
                        CircularProgressIndicator(
                            modifier = Modifier
                                .padding(horizontal = 6.dp, vertical = 3.dp)
                                .size(12.dp),
                            color = colors.textSecondary,
                            strokeWidth = 1.5.dp,
                        )
                    } else {
                        Text(
                            text = "Aa",
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                            color = colors.textSecondary,
                            fontSize = 10.sp,
                        )
                    }
                }
            }
        }
        // Текст под голосовым — только если включён показ транскрипции и она есть.
        if (showTranscription && !transcriptionText.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = pendingColor.copy(alpha = 0.18f),
            ) {
                Text(
                    text = transcriptionText,
                    modifier = Modifier
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    color = colors.textPrimary,
                    fontSize = 13.sp,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Волна в base64. Ожидается [BUCKET_COUNT] байт; если пришло другое
 * количество, байты растягиваются на нужное число столбцов.
 * Пустая или битая строка даёт нулевую волну.
 */
private fun decodeWaveform(base64: String?): ByteArray {
    // A missing wave still draws 64 bars at the minimum height.
    if (base64.isNullOrBlank()) return ByteArray(BUCKET_COUNT)
    return runCatching {
        val raw = Base64.decode(base64, Base64.DEFAULT)
        if (raw.size == BUCKET_COUNT) raw else padToBuckets(raw)
    }.getOrDefault(ByteArray(BUCKET_COUNT))
}

private fun padToBuckets(raw: ByteArray): ByteArray {
    val out = ByteArray(BUCKET_COUNT)
    if (raw.isEmpty()) return out
    for (i in 0 until BUCKET_COUNT) {
        // Each output bar takes the source byte at the same relative position. 32 bytes map bar 10
        // to byte 5, and 128 bytes map it to byte 20. The Long product cannot overflow, and the
        // clamp keeps the index inside the array.
        val src = (i.toLong() * raw.size / BUCKET_COUNT).toInt().coerceIn(0, raw.size - 1)
        out[i] = raw[src]
    }
    return out
}

private fun DrawScope.drawWaveform(
    buckets: ByteArray,
    progress: Float,
    playedColor: Color,
    pendingColor: Color,
) {
    if (buckets.isEmpty()) return
    // Сначала неактивными столбцами по всей ширине, потом активными с clipRect
    drawWaveformBars(buckets, pendingColor)
    if (progress > 0f) {
        // Played bars are drawn over the pending ones, but only up to the progress share of the
        // width.
        val clipW = size.width * progress
        val clipH = size.height
        val dc = drawContext
        val origSize = dc.size
        dc.canvas.save()
        // Restoring in finally keeps the clip and the size from leaking into later drawing, even
        // if drawing throws.
        try {
            dc.transform.clipRect(left = 0f, top = 0f, right = clipW, bottom = clipH, clipOp = ClipOp.Intersect)
            drawWaveformBars(buckets, playedColor)
        } finally {
            dc.canvas.restore()
            dc.size = origSize
        }
    }
}

private fun DrawScope.drawWaveformBars(buckets: ByteArray, color: Color) {
    val count = buckets.size
    val trackW = size.width
    val trackH = size.height
    // The gap and bar width together fill the width exactly. With 64 bars at 256 px, the gap is
    // 2.5 px, each bar is about 1.54 px, and the last bar ends at 256.
    val gap = trackW / (1.6f * count)
    val barW = (trackW - (count - 1) * gap) / count
    for (i in 0 until count) {
        // Значение столбца — младшие 5 бит байта.
        val bucket = buckets[i].toInt() and 0x1F
        val normalized = bucket / 31f
        // Bars run from 15% of the height at 0 up to the full height at 31, so silent parts stay
        // visible.
        val barH = 0.15f * trackH + 0.85f * trackH * normalized
        val left = i * (barW + gap)
        val top = (trackH - barH) / 2f
        drawRoundRect(
            color = color,
            topLeft = Offset(left, top),
            size = Size(barW, barH),
            cornerRadius = CornerRadius(barW / 2f, barW / 2f),
        )
    }
}

private fun formatMs(ms: Long): String {
    // Partial seconds are truncated and negatives become 0. 125900 gives "2:05". Minutes do not
    // roll into hours, so 3725000 gives "62:05".
    val totalSec = (ms / 1000L).coerceAtLeast(0L)
    val m = totalSec / 60
    val s = totalSec % 60
    return "%d:%02d".format(m, s)
}

/**
 * Лейбл текущей скорости для чипа: `1×`, `1.5×`, `2×`.
 */
private fun formatSpeed(speed: Float): String = when {
    // The slightly lowered thresholds absorb float rounding. Any speed below 1.49 shows as 1×.
    speed >= 1.99f -> "2×"
    speed >= 1.49f -> "1.5×"
    else -> "1×"
}
