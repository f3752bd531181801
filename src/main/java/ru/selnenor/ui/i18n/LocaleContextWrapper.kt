/*
 * Wraps a context so that it returns resources built for a given configuration, while all other
 * calls go to the base.
 */
package ru.selnenor.ui.i18n

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources

/**
 * Context, чей [getResources] возвращает ресурсы, созданные для переданного [overrideConfig].
 */
internal class LocaleContextWrapper(
    base: Context,
    overrideConfig: Configuration,
) : ContextWrapper(base) {
    /**
     * The resources are created once at construction, so later configuration changes need a new
     * wrapper.
     */
    private val localizedResources: Resources =
        base.createConfigurationContext(overrideConfig).resources

    override fun getResources(): Resources = localizedResources
}
