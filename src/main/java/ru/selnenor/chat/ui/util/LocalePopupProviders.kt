package ru.selnenor.chat.ui.util

import android.content.res.Configuration
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidedValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext

/**
 * Провайдеры, пробрасывающие текущие [LocalContext] и [LocalConfiguration]
 * в другую композицию (например, содержимое popup), чтобы там действовала та же локаль.
 */
@Composable
internal fun localePopupProviders(): Array<ProvidedValue<*>> {
    // These values are read in the caller's composition, so the popup gets the caller's context
    // and configuration, not its own.
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    return arrayOf(
        LocalContext provides context,
        LocalConfiguration provides configuration,
    )
}
