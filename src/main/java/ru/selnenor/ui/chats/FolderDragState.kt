package ru.selnenor.ui.chats

import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Состояние перетаскивания элемента в [LazyColumn].
 *
 * Логика: при [onDragStart] запоминаем индекс перетаскиваемого элемента. При каждом
 * смещении ([onDrag]) считаем позицию текущего элемента, ищем среди видимых элементов
 * тот, в границы которого попадает его центр — если нашли, вызываем [onMove] и
 * продолжаем перетаскивание уже с новым индексом. Если элемент уехал за границы
 * вьюпорта — отправляем нужную дельту прокрутки в [scrollChannel].
 */
internal class FolderDragState(
    private val listState: LazyListState,
    private val scope: CoroutineScope,
    private val onMove: (fromIndex: Int, toIndex: Int) -> Unit,
) {
    /** null = ничего не перетаскивается; иначе — индекс элемента, который сейчас перетаскивается. */
    var draggingItemIndex by mutableStateOf<Int?>(null)
        private set

    /** Накопленное смещение от старта drag'а, px. */
    private var draggedDelta by mutableStateOf(0f)

    /** Изначальный top-offset перетаскиваемого элемента на момент onDragStart. */
    private var initialOffset by mutableStateOf(0)

    /** Канал дельт, на которые надо подскроллить список. */
    val scrollChannel = Channel<Float>()

    private val draggingLayoutInfo: LazyListItemInfo?
        get() = draggingItemIndex?.let { idx ->
            listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == idx }
        }

    /** Сколько px нужно сдвинуть dragged-элемент от его исходной позиции, чтобы было под пальцем. */
    val draggingItemOffset: Float
        get() {
            val item = draggingLayoutInfo ?: return 0f
            // Example: the drag starts at offset 100 and the finger moves 30 down. The list then
            // moves the item to offset 160, so the result is 100 + 30 − 160 = −30, which pulls it
            // back under the finger.
            return initialOffset + draggedDelta - item.offset
        }

    fun onDragStart(index: Int) {
        val info = listState.layoutInfo.visibleItemsInfo
            .firstOrNull { it.index == index }
        draggingItemIndex = index
        // An item that is not visible starts from offset 0.
        initialOffset = info?.offset ?: 0
        draggedDelta = 0f
    }

    /** Сброс состояния перетаскивания. */
    fun onDragInterrupted() {
        draggingItemIndex = null
        draggedDelta = 0f
        initialOffset = 0
    }

    /** Палец сместился на [deltaY] px. */
    fun onDrag(deltaY: Float) {
        draggedDelta += deltaY
        // The delta is added before the visibility check, so movement made while the item is
        // off-screen still counts.
        val item = draggingLayoutInfo ?: return

        val itemTop = item.offset + draggingItemOffset
        val itemBottom = itemTop + item.size
        val center = item.offset + draggingItemOffset + item.size / 2f

        // Ищем видимый элемент, в границы которого попал центр перетаскиваемого — берём его индекс как target.
        val targetItem = listState.layoutInfo.visibleItemsInfo.firstOrNull {
            // Excluding the dragged item prevents onMove(i, i). Both bounds are inclusive, so on a
            // shared edge pixel the first visible item wins.
            it.index != item.index &&
                center.toInt() in it.offset..(it.offset + it.size)
        }

        if (targetItem != null) {
            onMove(item.index, targetItem.index)
            // initialOffset and draggedDelta are kept. The item is now looked up at its new index,
            // and its new offset is subtracted in draggingItemOffset.
            draggingItemIndex = targetItem.index
            return
        }

        // Target вне видимой области — пробуем подскроллить список
        // (положительное — вниз, отрицательное — вверх).
        val overscroll = when {
            // Direction comes from the total delta since drag start, not this deltaY. Inside the
            // viewport both branches give 0.
            draggedDelta > 0 -> (itemBottom - listState.layoutInfo.viewportEndOffset).coerceAtLeast(0f)
            draggedDelta < 0 -> (itemTop - listState.layoutInfo.viewportStartOffset).coerceAtMost(0f)
            else -> 0f
        }
        if (overscroll == 0f) return

        // A Channel() without capacity waits until a receiver takes the value, so each send runs
        // in its own coroutine.
        scope.launch { scrollChannel.send(overscroll) }
    }
}
