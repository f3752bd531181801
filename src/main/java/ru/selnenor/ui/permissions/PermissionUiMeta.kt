/*
 * Bundles an icon with string resource ids; the hint id may be absent.
 */
package ru.selnenor.ui.permissions

import androidx.compose.ui.graphics.vector.ImageVector

class PermissionUiMeta(
    val icon: ImageVector,
    val titleRes: Int,
    val descRes: Int,
    val hintRes: Int? = null
)
