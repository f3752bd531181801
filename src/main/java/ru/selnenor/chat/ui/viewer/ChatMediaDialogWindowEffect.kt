/*
 * Lets a dialog window's content draw under the system bars by turning off decor fitting.
 */
package ru.selnenor.chat.ui.viewer

import android.view.Window
import androidx.core.view.WindowCompat
import kotlinx.coroutines.CoroutineScope

/** Включает edge-to-edge для окна диалога */
internal suspend fun CoroutineScope.ChatMediaDialogWindowEffect(dialogWindow: Window?) {
    // A null window leaves nothing to change.
    dialogWindow?.let { window ->
        WindowCompat.setDecorFitsSystemWindows(window, false)
    }
}
