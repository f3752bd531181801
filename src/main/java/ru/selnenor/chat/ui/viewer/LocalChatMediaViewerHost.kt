/*
 * Lets composables read the nearest provided ChatMediaViewerHost, falling back to
 * ChatMediaViewerHost.None when no ancestor provides one.
 */
package ru.selnenor.chat.ui.viewer

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalChatMediaViewerHost: ProvidableCompositionLocal<ChatMediaViewerHost> =
    staticCompositionLocalOf { ChatMediaViewerHost.None }
