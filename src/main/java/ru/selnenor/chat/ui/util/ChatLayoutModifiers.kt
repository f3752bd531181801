/*
 * Pads content by the union of the IME and navigation bar insets, which takes the larger value on
 * each side. For example, a keyboard bottom of 800 px and a nav bar of 48 px give 800 px.
 */
package ru.selnenor.chat.ui.util

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

/**
 * Padding по объединению IME и navigation bars.
 */
fun Modifier.chatScreenImePadding(): Modifier = composed {
    val insets = WindowInsets.ime
        .union(WindowInsets.navigationBars)
    padding(insets.asPaddingValues())
}
