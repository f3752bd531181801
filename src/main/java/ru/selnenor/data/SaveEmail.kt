/*
 * Stores the email under EMAIL_KEY, overwriting any earlier one; clearTokens removes it.
 */
package ru.selnenor.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveEmail(email: String) {
    set(TokenManager.EMAIL_KEY, email)
}
