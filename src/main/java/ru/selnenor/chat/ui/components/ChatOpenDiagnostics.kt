/*
 * Instruments the opening of a chat room and draws nothing. It logs mount and dispose, logs a
 * layout snapshot at first paint, and may snap the list to the top once. It also samples scroll
 * movement and detects when scrolling settles, reporting elapsed times through the callbacks.
 * Every time is measured from openedRealtimeMs, which is remembered per roomId. Effects keyed on
 * roomId restart when the room changes, and per-room flags keep the first-paint and snap effects
 * from repeating within one room.
 */
package ru.selnenor.chat.ui.components

import android.os.SystemClock
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun ChatOpenDiagnostics(
    roomId: String,
    messageCount: Int,
    initialScrollIndex: Int,
    initialScrollOffset: Int,
    firstUnreadActive: Boolean,
    listState: LazyListState,
    logNow: (line: String, emitOnProd: Boolean) -> Unit,
    logTick: (line: String) -> Unit,
    onFirstSnap: (ms: Long) -> Unit = {},
    onScrollMovement: (ms: Long) -> Unit = {},
    onScrollStabilized: (ms: Long) -> Unit = {},
) {
    // Each launched effect keeps the values captured when it started. A later change to any
    // parameter that is not one of its keys does not restart it; for example, a new
    // initialScrollIndex for the same room is never seen by the snap effect.
    val messageCountSnapshot = messageCount
    val messagesNotEmpty = messageCountSnapshot > 0
    val firstUnreadActiveSnapshot = firstUnreadActive
    val initialScrollIndexSnapshot = initialScrollIndex
    val initialScrollOffsetSnapshot = initialScrollOffset
    val listStateSnapshot = listState
    val roomIdSnapshot = roomId
    val logNowSnapshot = logNow
    val logTickSnapshot = logTick
    val onFirstSnapSnapshot = onFirstSnap
    val onScrollMovementSnapshot = onScrollMovement
    val onScrollStabilizedSnapshot = onScrollStabilized

    // elapsedRealtime is monotonic and is reset only when roomId changes, so all at_ms values in
    // one room share this origin.
    val openedRealtimeMs = remember(roomIdSnapshot) { SystemClock.elapsedRealtime() }

    DisposableEffect(roomIdSnapshot) {
        // Only the first 8 characters of the room id are logged. Mount and dispose pass true for
        // emitOnProd, while the layout and scroll events pass false.
        logNowSnapshot(
            "event=detail_mounted room_id=${roomIdSnapshot.take(8)} " +
                "initial_idx=$initialScrollIndexSnapshot initial_offset=$initialScrollOffsetSnapshot " +
                "warm_messages=$messageCountSnapshot",
            true,
        )
        onDispose {
            logNowSnapshot("event=detail_disposed room_id=${roomIdSnapshot.take(8)}", true)
        }
    }

    var firstFrameLogged by remember(roomIdSnapshot) { mutableStateOf(false) }
    // Keyed on messagesNotEmpty, so this relaunches when the list goes from empty to non-empty.
    // The flag limits it to one log per room.
    LaunchedEffect(messagesNotEmpty, roomIdSnapshot) {
        if (firstFrameLogged || !messagesNotEmpty) return@LaunchedEffect
        // The flag is set before the delay, so a relaunch during the wait cannot log a second
        // time.
        firstFrameLogged = true
        // The 50 ms wait lets the list lay out before layoutInfo is read.
        delay(50)
        val info = listStateSnapshot.layoutInfo
        val first = info.visibleItemsInfo.firstOrNull()
        val last = info.visibleItemsInfo.lastOrNull()
        var totalContentHeight = 0
        // This sums only the visible items, not the whole list. For example, three visible items
        // of 400 px give 1200.
        info.visibleItemsInfo.forEach { totalContentHeight += it.size }
        // For example, a start of 0 and an end of 1920 give 1920. When no item is visible, the
        // index, offset and size fields below log -1.
        val viewportHeight = info.viewportEndOffset - info.viewportStartOffset
        logNowSnapshot(
            "event=detail_first_paint room_id=${roomIdSnapshot.take(8)} " +
                "messages=$messageCountSnapshot list_total_items=${info.totalItemsCount} " +
                "viewport_start=${info.viewportStartOffset} viewport_end=${info.viewportEndOffset} " +
                "viewport_h=$viewportHeight visible_count=${info.visibleItemsInfo.size} " +
                "first_visible_idx=${first?.index ?: -1} " +
                "first_visible_offset=${first?.offset ?: -1} " +
                "first_visible_size=${first?.size ?: -1} " +
                "last_visible_idx=${last?.index ?: -1} " +
                "last_visible_offset=${last?.offset ?: -1} " +
                "last_visible_size=${last?.size ?: -1} " +
                "total_content_h=$totalContentHeight",
            false,
        )
    }

    // Snaps the list to the top once, unless an explicit initial position or unread marker is in effect.
    var firstNonEmptySnapDone by remember(roomIdSnapshot) { mutableStateOf(false) }
    LaunchedEffect(roomIdSnapshot, messagesNotEmpty) {
        if (firstNonEmptySnapDone || !messagesNotEmpty) return@LaunchedEffect
        // An unread marker or any nonzero initial index or offset counts as an explicit position,
        // and the snap is skipped for good in this room.
        if (firstUnreadActiveSnapshot || initialScrollIndexSnapshot != 0 || initialScrollOffsetSnapshot != 0) {
            firstNonEmptySnapDone = true
            return@LaunchedEffect
        }
        delay(50)
        val info = listStateSnapshot.layoutInfo
        // If layout shows no items yet, this returns without setting the flag, so a later relaunch
        // with new keys can try again.
        if (info.totalItemsCount == 0) return@LaunchedEffect
        firstNonEmptySnapDone = true
        val preIndex = listStateSnapshot.firstVisibleItemIndex
        val preOffset = listStateSnapshot.firstVisibleItemScrollOffset
        // The scroll runs only when the list is away from 0/0, but onFirstSnap and the log fire in
        // both cases.
        if (preIndex != 0 || preOffset != 0) {
            listStateSnapshot.scrollToItem(0, 0)
        }
        onFirstSnapSnapshot(SystemClock.elapsedRealtime() - openedRealtimeMs)
        logNowSnapshot(
            "event=detail_first_snap pre_idx=$preIndex pre_offset=$preOffset " +
                "post_idx=${listStateSnapshot.firstVisibleItemIndex} " +
                "post_offset=${listStateSnapshot.firstVisibleItemScrollOffset}",
            false,
        )
    }

    // Reports scroll position changes during the first seconds after opening.
    LaunchedEffect(roomIdSnapshot) {
        val sampleWindowMs = 3000L
        val deadline = openedRealtimeMs + sampleWindowMs
        snapshotFlow {
            listStateSnapshot.firstVisibleItemIndex to listStateSnapshot.firstVisibleItemScrollOffset
        }
            .distinctUntilChanged()
            .collect { (idx, off) ->
                val elapsed = SystemClock.elapsedRealtime()
                // Changes after the 3 s window are dropped. Collection itself continues until the
                // effect is cancelled.
                if (elapsed > deadline) return@collect
                onScrollMovementSnapshot(elapsed - openedRealtimeMs)
                logTickSnapshot(
                    "event=scroll_tick at_ms=${elapsed - openedRealtimeMs} " +
                        "idx=$idx off=$off " +
                        "visible=${listStateSnapshot.layoutInfo.visibleItemsInfo.size} " +
                        "total=${listStateSnapshot.layoutInfo.totalItemsCount}",
                )
            }
    }

    // Polls the scroll position until it stays unchanged for 500 ms or the sampling window ends.
    LaunchedEffect(roomIdSnapshot) {
        val sampleWindowMs = 5000L
        val deadline = openedRealtimeMs + sampleWindowMs
        var lastIdx = -1
        // These sentinels make the first sample always count as a change, which starts the
        // stability timer.
        var lastOffset = Int.MIN_VALUE
        var stableSinceMs = -1L
        while (true) {
            val now = SystemClock.elapsedRealtime()
            if (now > deadline) {
                break
            }
            val idx = listStateSnapshot.firstVisibleItemIndex
            val off = listStateSnapshot.firstVisibleItemScrollOffset
            if (idx == lastIdx && off == lastOffset) {
                if (stableSinceMs > 0) {
                    val stableMs = now - stableSinceMs
                    // Example: the last change is at 1000 ms, and polls come every 80 ms. At 1480
                    // ms only 480 ms has passed, so nothing happens. At 1560 ms, 560 ms has
                    // passed, so the event is reported with the time of the last change, not the
                    // time it was detected.
                    if (stableMs >= 500L && listStateSnapshot.layoutInfo.totalItemsCount > 0) {
                        onScrollStabilizedSnapshot(stableSinceMs - openedRealtimeMs)
                        logNowSnapshot(
                            "event=detail_scroll_stabilized at_ms=${stableSinceMs - openedRealtimeMs} " +
                                "idx=$idx off=$off",
                            false,
                        )
                        break
                    }
                }
            } else {
                stableSinceMs = now
                lastIdx = idx
                lastOffset = off
            }
            // With 80 ms polling, detection can lag by up to one interval. If the position never
            // holds for 500 ms within 5 s, nothing is reported.
            delay(80)
        }
    }
}
