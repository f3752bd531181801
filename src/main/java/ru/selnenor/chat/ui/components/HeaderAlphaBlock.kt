/*
 * Sets a date header's layer alpha to 0 when the floating date hides that header's epoch day, and
 * to 1 otherwise.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.ui.graphics.GraphicsLayerScope

private class HeaderAlphaBlock(
    private val floatingDate: ChatFloatingDateState,
    private val entry: ChatRenderEntry,
) : Function1<GraphicsLayerScope, Unit> {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // The entry must be a DateHeader, or the cast throws.
        graphicsLayer.alpha = if (floatingDate.hidesHeader((entry as ChatRenderEntry.DateHeader).epochDay)) 0f else 1f
    }
}
