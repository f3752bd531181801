/*
 * Stores whether profile onboarding is completed as a boolean preference.
 */
package ru.selnenor.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setProfileOnboardingCompleted(completed: Boolean) {
    set(TokenManager.PROFILE_ONBOARDING_COMPLETED_KEY, completed)
}
