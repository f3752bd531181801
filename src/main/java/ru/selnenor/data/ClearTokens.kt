/*
 * Wipes the tokens, email, user id, the generic, Google and RuStore push registrations and two
 * per-user flags from a preferences edit, while keeping the last user id under
 * PREVIOUS_USER_ID_KEY.
 */
package ru.selnenor.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.clearTokens() {
    // Both ids must be read before USER_ID_KEY is removed below; e.g. current "42" with nothing
    // previous stores "42", while a stored previous "7" stays "7".
    val currentUserId = get(TokenManager.USER_ID_KEY)
    val previousUserId = get(TokenManager.PREVIOUS_USER_ID_KEY)
    // Remember the current user id as the previous one, unless one is already stored.
    if (!currentUserId.isNullOrBlank() && previousUserId.isNullOrBlank()) {
        set(TokenManager.PREVIOUS_USER_ID_KEY, currentUserId)
    }
    remove(TokenManager.ACCESS_TOKEN_KEY)
    remove(TokenManager.REFRESH_TOKEN_KEY)
    remove(TokenManager.EMAIL_KEY)
    remove(TokenManager.USER_ID_KEY)
    clearPushConfig()
    clearGooglePushConfig()
    clearRuStorePushConfig()
    remove(TokenManager.PUSH_CONNECTION_DIAGNOSTICS_ENABLED_KEY)
    remove(TokenManager.PROFILE_ONBOARDING_COMPLETED_KEY)
}
