package ru.selnenor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.selnenor.data.ThemePreferences

/**
 * Root of the activity's composition: picks auth, onboarding, permission, push or the main shell
 * from the session state (see [MainActivityContent]).
 */
@Composable
fun MainContent(mainActivity: MainActivity, themePreferences: ThemePreferences) {
    val content = remember(mainActivity, themePreferences) { MainActivityContent(mainActivity, themePreferences) }
    content()
}
