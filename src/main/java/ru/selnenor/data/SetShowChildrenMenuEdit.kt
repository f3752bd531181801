/*
 * A suspend preferences transform writing enabled to SHOW_CHILDREN_MENU_KEY, replacing any value
 * already stored there.
 */
package ru.selnenor.data

import androidx.datastore.preferences.core.MutablePreferences

private class SetShowChildrenMenuEdit(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(preferences: MutablePreferences) {
        preferences.set(TokenManager.SHOW_CHILDREN_MENU_KEY, enabled)
    }
}
