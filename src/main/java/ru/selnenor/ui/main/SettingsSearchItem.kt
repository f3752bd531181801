/*
 * Describes one settings search entry: title, a keywords string, optional breadcrumb, icon with
 * badge colour, and an open callback.
 */
package ru.selnenor.ui.main

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class SettingsSearchItem(
    val title: String,
    val keywords: String,
    val breadcrumb: String?,
    val icon: ImageVector,
    val badgeColor: Color,
    val onOpen: () -> Unit
)
