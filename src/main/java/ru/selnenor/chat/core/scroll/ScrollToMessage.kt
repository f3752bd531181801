/*
 * Scrolls a LazyListState so that a chosen item's far edge sits topPaddingPx away from the
 * viewport end, reporting each stage through an optional log callback. It first jumps instantly to
 * the clamped index. It then waits for a layout snapshot that contains that item, computes the
 * remaining pixel distance and animates it. Finally it measures how far the result misses the
 * goal. Because scrolling and waiting suspend, it must run inside a coroutine.
 */
package ru.selnenor.chat.core.scroll

import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first
import kotlin.math.abs

suspend fun scrollToMessageAtIndex(
    listState: LazyListState,
    targetIndex: Int,
    topPaddingPx: Float = 0f,
    log: ((String) -> Unit)? = null,
) {
    val snapshot = listState.layoutInfo
    val totalItems = snapshot.totalItemsCount
    // Returning here also keeps coerceIn from getting the invalid range 0..-1.
    if (totalItems <= 0) {
        log?.invoke("event=scroll_n_to_top step=skip reason=empty_list totalItems=$totalItems")
        return
    }
    // With 10 items, a request of 12 becomes 9 and a request of -3 becomes 0.
    val resolvedIndex = targetIndex.coerceIn(0, totalItems - 1)
    log?.invoke(
        "event=scroll_n_to_top step=enter targetIndex=$resolvedIndex " +
            "(requested=$targetIndex totalItems=$totalItems) topPaddingPx=$topPaddingPx " +
            "firstVisibleIdxPre=${listState.firstVisibleItemIndex} " +
            "firstVisibleOffsetPre=${listState.firstVisibleItemScrollOffset} " +
            "visibleMinPre=${snapshot.visibleItemsInfo.firstOrNull()?.index} " +
            "visibleMaxPre=${snapshot.visibleItemsInfo.lastOrNull()?.index}",
    )
    // After the second jump the target is the first visible item at offset zero, which is where
    // the animation starts from.
    listState.scrollToItem(0)
    listState.scrollToItem(resolvedIndex)
    log?.invoke(
        "event=scroll_n_to_top step=snapped_to_target " +
            "visibleMin=${listState.layoutInfo.visibleItemsInfo.firstOrNull()?.index} " +
            "visibleMax=${listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index}",
    )

    // Wait until the target item is laid out in a non-empty viewport.
    val layoutInfo = snapshotFlow { listState.layoutInfo }.first { info ->
        info.visibleItemsInfo.any { it.index == resolvedIndex } &&
            (info.viewportEndOffset - info.viewportStartOffset) > 0
    }
    // The awaited snapshot already holds this index, so first cannot throw.
    val item = layoutInfo.visibleItemsInfo.first { it.index == resolvedIndex }
    val viewportEnd = layoutInfo.viewportEndOffset
    val viewportStart = layoutInfo.viewportStartOffset
    val viewportSize = viewportEnd - viewportStart
    val targetSize = item.size
    val currentOffset = item.offset
    val beforePadding = layoutInfo.beforeContentPadding.toInt()
    val afterPadding = layoutInfo.afterContentPadding.toInt()
    log?.invoke(
        "event=scroll_n_to_top step=measure targetSize=$targetSize " +
            "currentOffset=$currentOffset viewportSize=$viewportSize " +
            "viewportStart=$viewportStart viewportEnd=$viewportEnd " +
            "beforePadding=$beforePadding afterPadding=$afterPadding",
    )

    // Offset at which the item's far edge sits topPaddingPx away from the viewport end.
    val targetOffset = (viewportEnd - targetSize - topPaddingPx).coerceAtLeast(0f)
    // Example: viewportEnd 2000, targetSize 300 and topPaddingPx 100 give targetOffset 1600. With
    // currentOffset 0, scrollByPx is -1600, so the list scrolls backward and the item moves toward
    // the end.
    val rawDelta = targetOffset - currentOffset
    val scrollByPx = -rawDelta
    log?.invoke(
        "event=scroll_n_to_top step=compute targetOffset=$targetOffset " +
            "rawDelta=$rawDelta scrollByPx=$scrollByPx",
    )

    // The duration is about one millisecond per five pixels, clamped to 200..1500. So 1600 px
    // takes 320 ms, 500 px is raised to 200 ms, and 10000 px is capped at 1500 ms.
    val durationMs = (abs(scrollByPx).toLong() / 5L).coerceIn(200L, 1500L)
    // If the list reaches an edge, consumed can be smaller than scrollByPx.
    val consumed = if (scrollByPx != 0f) {
        listState.animateScrollBy(scrollByPx, animationSpec = tween(durationMillis = durationMs.toInt()))
    } else {
        0f
    }
    log?.invoke("event=scroll_n_to_top step=applied consumed=$consumed duration_ms=$durationMs")

    // This check only logs the outcome and makes no corrective scroll.
    val post = listState.layoutInfo
    val postItem = post.visibleItemsInfo.firstOrNull { it.index == resolvedIndex }
    val postViewportSize = post.viewportEndOffset - post.viewportStartOffset
    if (postItem == null) {
        log?.invoke(
            "event=scroll_n_to_top step=verify_failed reason=target_not_visible_post " +
                "visible=${post.visibleItemsInfo.map { it.index }}",
        )
        return
    }
    val postTop = postItem.offset
    val postSize = postItem.size
    val postBottom = postTop + postSize
    val expectedBottom = post.viewportEndOffset - topPaddingPx
    // A value of zero means the item's far edge landed exactly on the expected line.
    val errorPx = postBottom - expectedBottom
    log?.invoke(
        "event=scroll_n_to_top step=verify targetIndex=$resolvedIndex offsetPost=$postTop " +
            "sizePost=$postSize topPost=$postBottom expectedTop=$expectedBottom errorPx=$errorPx " +
            "viewportSize=$postViewportSize " +
            "firstVisibleIdxPost=${listState.firstVisibleItemIndex} " +
            "firstVisibleOffsetPost=${listState.firstVisibleItemScrollOffset} " +
            "visibleMinPost=${post.visibleItemsInfo.firstOrNull()?.index} " +
            "visibleMaxPost=${post.visibleItemsInfo.lastOrNull()?.index}",
    )
}
