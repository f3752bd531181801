/*
 * Stores one user id under both the current and previous user id keys.
 */
package ru.selnenor.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.saveUserId(userId: String) {
    set(TokenManager.USER_ID_KEY, userId)
    set(TokenManager.PREVIOUS_USER_ID_KEY, userId)
}
