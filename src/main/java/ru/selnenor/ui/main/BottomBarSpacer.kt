package ru.selnenor.ui.main

import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

/**
 * Keeps content clear of the bottom bar: pads the bottom by [LocalBottomBarFootprint], which is
 * 0 dp on screens where the bar is hidden.
 */
fun Modifier.bottomBarSpacer(): Modifier = composed {
    padding(bottom = LocalBottomBarFootprint.current)
}
