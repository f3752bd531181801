package ru.selnenor.ui.main

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Height the bottom bar covers at the bottom of the screen (bar plus navigation-bar inset) while it
 * is shown, 0 dp while it is hidden. Provided by [MainShell], read by [bottomBarSpacer].
 */
val LocalBottomBarFootprint = compositionLocalOf { 0.dp }
