package ru.selnenor.chat.ui.util

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

/**
 * The configuration in effect where this is read. Content that lives in its own window (a dialog
 * or popup) reads it after [localePopupProviders] were applied, so strings looked up with it
 * follow the chat's locale rather than the window's.
 */
@Composable
fun localePopupConfiguration(): Configuration = LocalConfiguration.current
