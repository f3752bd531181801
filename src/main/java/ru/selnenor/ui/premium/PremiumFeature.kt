package ru.selnenor.ui.premium

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A private top-level class, so only this file can use it.
 */
private data class PremiumFeature(
    val icon: ImageVector,
    val title: String,
    val description: String
)
