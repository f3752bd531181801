/*
 * Stores the access and refresh tokens together in the caller's preferences edit.
 */
package ru.selnenor.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.saveTokens(accessToken: String, refreshToken: String) {
    set(TokenManager.ACCESS_TOKEN_KEY, accessToken)
    set(TokenManager.REFRESH_TOKEN_KEY, refreshToken)
}
