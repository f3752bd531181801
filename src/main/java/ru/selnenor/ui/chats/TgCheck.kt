package ru.selnenor.ui.chats

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * A thin rounded check mark on a 24×24 grid, drawn as a stroke so it stays light inside small
 * chips. Its colour comes from the Icon's tint.
 */
internal val TgCheck: ImageVector = ImageVector.Builder(
    name = "TgCheck",
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 24f,
    viewportHeight = 24f,
).path(
    fill = null,
    stroke = SolidColor(Color.Black),
    strokeLineWidth = 2.2f,
    strokeLineCap = StrokeCap.Round,
    strokeLineJoin = StrokeJoin.Round,
) {
    moveTo(5f, 12.5f)
    lineTo(9.8f, 17.2f)
    lineTo(19f, 7.5f)
}.build()
