package ru.selnenor.chat.ui.util

import androidx.compose.runtime.compositionLocalOf

/**
 * App-level typography scale multiplier для chat UI.
 */
val LocalChatTextScale = compositionLocalOf<Float> { 1f }
