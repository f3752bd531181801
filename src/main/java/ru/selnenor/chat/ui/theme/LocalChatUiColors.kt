package ru.selnenor.chat.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The chat palette for content that is drawn without a colors parameter, such as sheet bodies
 * built deep inside a bottom sheet. A screen provides it once around that content; reading it
 * where nobody provided a palette is a programming error and fails fast.
 */
val LocalChatUiColors: ProvidableCompositionLocal<ChatUiColors> = staticCompositionLocalOf {
    error("LocalChatUiColors is read outside a provider")
}
