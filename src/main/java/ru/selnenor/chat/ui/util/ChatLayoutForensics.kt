/*
 * Logs the on-screen size and root-relative vertical position of chat composables to a
 * ChatForensicsBus taken from LocalChatForensics, and adds no callback when no bus is provided.
 * Each modified node keeps its own ForensicsState with the last size and y. The bus decides per
 * tag whether a first-paint line is due. A line is written on first paint or when width, height or
 * y moves by at least SIGNIFICANT_DELTA_PX. Bubble-scoped nodes stop being traced once
 * BUBBLE_TRACE_WINDOW_MS has passed since bus.openedAtMs.
 */
package ru.selnenor.chat.ui.util

import android.os.SystemClock
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import kotlin.math.abs

/** Сколько миллисекунд после открытия чата трассировать layout (только логи). */
private const val BUBBLE_TRACE_WINDOW_MS = 10_000L

/** Дельта высоты/позиции, ниже которой замер считается шумом. */
private const val SIGNIFICANT_DELTA_PX = 2

/** Шина для всех модификаторов экрана. null — замеры отключены. */
val LocalChatForensics = compositionLocalOf<ChatForensicsBus?> { null }

/**
 * Замер layout через [Modifier.onGloballyPositioned].
 * Логи при первом кадре и значимых изменениях ([SIGNIFICANT_DELTA_PX]).
 *
 * @param bubbleScoped ограничить 10 с с момента открытия чата
 */
fun Modifier.chatMeasure(
    block: String,
    msgId: String? = null,
    kind: String? = null,
    bubbleScoped: Boolean = false,
): Modifier = composed {
    // With a null bus the receiver modifier is returned unchanged.
    val bus = LocalChatForensics.current ?: return@composed this
    val state = remember { ForensicsState() }
    // The tag is the block, plus ":msgId" when an id is given, for example "bubble:abc123".
    val tag = remember(block, msgId) {
        buildString {
            append(block)
            if (msgId != null) {
                append(':')
                append(msgId)
            }
        }
    }
    onGloballyPositioned { coords ->
        val w = coords.size.width
        val h = coords.size.height
        // Zero-sized layouts are ignored and leave the stored state untouched.
        if (w <= 0 || h <= 0) return@onGloballyPositioned

        val pos = coords.positionInRoot()
        val y = pos.y.toInt()
        // Time is measured from the bus's openedAtMs, so at_ms is relative to when the chat
        // opened.
        val nowMs = SystemClock.elapsedRealtime() - bus.openedAtMs

        // Past the window the callback returns before updating state.
        if (bubbleScoped && nowMs > BUBBLE_TRACE_WINDOW_MS) {
            return@onGloballyPositioned
        }

        val prevSize = state.lastSize
        val prevY = state.lastY
        val firstPaint = bus.shouldReportFirstPaint(tag)

        // Without a previous value the deltas are 0, so a first callback logs only if the bus
        // reports first paint. For example, a previous h of 100 and a new h of 101 give dh=1,
        // which is not logged, while 103 gives dh=3, which is logged.
        val dw = prevSize?.let { w - it.width } ?: 0
        val dh = prevSize?.let { h - it.height } ?: 0
        val dy = prevY?.let { y - it } ?: 0
        val changed = abs(dw) >= SIGNIFICANT_DELTA_PX ||
            abs(dh) >= SIGNIFICANT_DELTA_PX ||
            abs(dy) >= SIGNIFICANT_DELTA_PX

        if (firstPaint || changed) {
            val line = buildString {
                append("event=chat_layout_measure ")
                append("block=").append(block)
                append(" w=").append(w)
                append(" h=").append(h)
                append(" y=").append(y)
                append(" at_ms=").append(nowMs)
                if (firstPaint) {
                    append(" first_paint=true")
                } else {
                    append(" delta_h=").append(dh)
                    append(" delta_y=").append(dy)
                }
                if (msgId != null) {
                    // Only the first 8 characters of the id are logged.
                    append(" msg_id=").append(msgId.take(8))
                }
                if (kind != null) {
                    append(" kind=").append(kind)
                }
            }
            bus.log(line)
        }

        // State is updated after every accepted callback, logged or not, so deltas compare
        // consecutive frames, and 1 px steps never reach the threshold.
        state.lastSize = coords.size
        state.lastY = y
    }
}
