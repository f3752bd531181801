package ru.selnenor.chat.core.scroll

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first
import kotlin.math.abs

/**
 * Подгоняет сообщение `targetIndex` так, чтобы его нижняя граница совпала с
 * концом viewport.
 *
 * Делаем:
 *  1. `scrollToItem(index, -desiredTopOffsetPx)` — попадаем примерно в нужную
 *     окрестность одним прыжком через приблизительное `desiredTopOffsetPx`.
 *  2. `snapshotFlow` ждём следующий валидный кадр.
 *  3. Если `targetIndex` виден, считаем реальный зазор
 *     `delta = targetBottom - viewportEnd` и при |delta| > 1px один раз
 *     компенсируем через `scrollBy`.
 *
 * @param targetIndex абсолютный flat-индекс сообщения.
 * @param approxTargetSizePx приблизительная высота target в px.
 * @param log debug-колбэк; `null` отключает логирование.
 */
suspend fun snapMessageToViewportTop(
    listState: LazyListState,
    targetIndex: Int,
    approxTargetSizePx: Float,
    log: ((String) -> Unit)? = null,
) {
    val totalItems = listState.layoutInfo.totalItemsCount
    if (totalItems <= 0) {
        log?.invoke("event=snap_to_top step=skip reason=empty_list totalItems=$totalItems")
        return
    }
    // Clamps an out-of-range request so scrollToItem always gets a valid index. Example: a request
    // for 120 with 100 items becomes 99.
    val safeTarget = targetIndex.coerceIn(0, totalItems - 1)
    val viewportEnd = listState.layoutInfo.viewportEndOffset
    // Example: viewportEnd 1000 and approxTargetSizePx 300 give 700, the distance the target's top
    // should sit below the start. A target taller than the viewport gives 0.
    val desiredTopOffset = (viewportEnd.toFloat() - approxTargetSizePx).coerceAtLeast(0f)
    log?.invoke(
        "event=snap_to_top step=teleport targetIndex=$safeTarget " +
            "(requested=$targetIndex totalItems=$totalItems) " +
            "viewportEnd=$viewportEnd lift=$desiredTopOffset"
    )

    listState.scrollToItem(safeTarget, -desiredTopOffset.toInt())

    // Следующий валидный кадр (viewport не нулевой + есть видимые items).
    val stableInfo = snapshotFlow { listState.layoutInfo }
        .first { info ->
            info.viewportEndOffset - info.viewportStartOffset > 0 &&
                info.visibleItemsInfo.isNotEmpty()
        }
    val targetVisible = stableInfo.visibleItemsInfo.firstOrNull { it.index == safeTarget }
    if (targetVisible == null) {
        log?.invoke(
            "event=snap_to_top step=verify_failed reason=target_not_visible " +
                "visible=${stableInfo.visibleItemsInfo.map { it.index }}"
        )
        // Target не виден после teleport — дальше не корректируем.
        return
    }
    // Gap between the target's bottom and the viewport end. Example: offset 650, size 400 and
    // viewportEnd 1000 give 50, corrected by scrollBy(50).
    val error = (targetVisible.offset + targetVisible.size - stableInfo.viewportEndOffset)
    // The 1px tolerance absorbs rounding from toInt(). The position is not checked again after
    // scrollBy.
    if (abs(error) > 1) {
        listState.scrollBy(error.toFloat())
    }

    // Итоговое состояние — только для лога.
    log?.invoke(
        "event=snap_to_top step=done errorPx=$error " +
            "firstVisibleIdx=${listState.firstVisibleItemIndex} " +
            "visibleMin=${listState.layoutInfo.visibleItemsInfo.firstOrNull()?.index} " +
            "visibleMax=${listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index}"
    )
}
