/*
 * Draws the Premium badge as a star icon whose size and tint callers can override.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * This is the default tint for the star. It is private, so callers can change it only through the
 * color parameter.
 */
private val PremiumGold = Color(0xFFD97706)

/** Звезда — значок Premium-пользователя. */
@Composable
fun PremiumStar(
    modifier: Modifier = Modifier,
    size: Dp = 14.dp,
    color: Color = PremiumGold,
) {
    // The accessibility label is fixed to "Premium", so screen readers announce the same text
    // whatever size or tint is used.
    Icon(
        imageVector = Icons.Default.Star,
        contentDescription = "Premium",
        modifier = modifier.size(size),
        tint = color
    )
}
