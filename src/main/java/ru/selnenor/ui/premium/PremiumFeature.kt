package ru.selnenor.ui.premium

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One premium feature as the premium screen lists it.
 */
internal data class PremiumFeature(
    val icon: ImageVector,
    val title: String,
    val description: String
)
