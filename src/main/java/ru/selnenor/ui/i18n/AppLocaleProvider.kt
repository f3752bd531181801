/*
 * Overrides the app's locale inside a Compose subtree, regardless of the system setting. It reads
 * AppLocales.selectedTag, builds a Configuration and a resource-swapping context for that tag, and
 * provides both through LocalContext and LocalConfiguration. selectedTag is Compose state, so
 * changing it recomposes this function and rebuilds the pair. findActivity is needed because the
 * provided context is a wrapper, not the Activity itself.
 */
package ru.selnenor.ui.i18n

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.CompositionLocalProvider
import java.util.Locale

/** Провайдит в дерево Compose локализованные [LocalContext] и [LocalConfiguration]. */
@Composable
fun ProvideAppLocale(content: @Composable () -> Unit) {
    val tag = AppLocales.selectedTag
    val baseContext = LocalContext.current
    val baseConfig = LocalConfiguration.current

    // A blank tag means "follow the system", so the inherited context and configuration pass
    // through unchanged.
    val (localizedContext, localizedConfig) = if (tag.isBlank()) {
        baseContext to baseConfig
    } else {
        // This is keyed on tag and baseConfig, so the copy is rebuilt only when either changes,
        // for example on rotation.
        val config = remember(tag, baseConfig) {
            val locale = Locale.forLanguageTag(tag)
            Configuration(baseConfig).apply {
                setLocale(locale)
                // Setting the layout direction too lets right-to-left locales mirror the layout.
                setLayoutDirection(locale)
            }
        }
        // Keying on config recreates the wrapper whenever the configuration above is rebuilt.
        val ctx = remember(tag, baseContext, config) {
            LocaleContextWrapper(baseContext, config)
        }
        ctx to config
    }

    CompositionLocalProvider(
        LocalContext provides localizedContext,
        LocalConfiguration provides localizedConfig,
    ) {
        content()
    }
}

/** Поиск [Activity] в цепочке ContextWrapper — нельзя достать LocalContext как Activity
 * при переданной localizedContext. */
internal tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
