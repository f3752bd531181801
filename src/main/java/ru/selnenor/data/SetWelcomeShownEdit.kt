/*
 * A suspend preferences transform that sets WELCOME_SHOWN_KEY to true; running it again leaves the
 * same result.
 */
package ru.selnenor.data

import androidx.datastore.preferences.core.MutablePreferences

private class SetWelcomeShownEdit : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(preferences: MutablePreferences) {
        preferences.set(TokenManager.WELCOME_SHOWN_KEY, true)
    }
}
