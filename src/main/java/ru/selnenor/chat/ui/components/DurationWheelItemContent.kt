/*
 * Renders one wheel row: the row's distance from the current center index picks its opacity, font
 * size and weight, and its text comes from the preset's string resource.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import ru.selnenor.chat.ui.theme.ChatUiColors

// Items fade and shrink with their distance from the wheel's center.
internal class DurationWheelItemContent(
    private val items: List<DurationPreset>,
    private val itemHeight: Dp,
    private val centerIndex: State<Int>,
    private val colors: ChatUiColors,
) {
    /**
     * index must lie within items, otherwise the lookup below throws.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val preset = items[index]
        // Reading centerIndex.value here makes rows recompose when the center moves; abs styles
        // rows above and below alike, so index 5 with center 3 gives distance 2.
        val distance = abs(index - centerIndex.value)
        // Rows three or more away stay at 0.15 rather than vanishing.
        val alpha = when (distance) {
            0 -> 1f
            1 -> 0.65f
            2 -> 0.35f
            else -> 0.15f
        }
        // Only two steps: rows two or more away all share 14 sp.
        val fontSize = when (distance) {
            0 -> 20.sp
            1 -> 17.sp
            else -> 14.sp
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(itemHeight)
                .alpha(alpha),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(preset.labelRes),
                color = colors.textPrimary,
                fontSize = fontSize,
                fontWeight = if (distance == 0) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}
