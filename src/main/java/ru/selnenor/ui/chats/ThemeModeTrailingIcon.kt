/*
 * Maps each ThemeMode to the icon drawn beside its menu item.
 */
package ru.selnenor.ui.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.ui.graphics.vector.ImageVector
import ru.selnenor.data.ThemeMode

/** Icon shown beside the menu item that switches to [mode]. */
internal fun themeModeTrailingIcon(mode: ThemeMode): ImageVector = when (mode) {
    // The when has no else branch, so adding a ThemeMode value will not compile until it gets an
    // icon here.
    ThemeMode.DARK -> Icons.Default.DarkMode
    ThemeMode.LIGHT -> Icons.Default.LightMode
    ThemeMode.WARM -> Icons.Default.WbSunny
}
