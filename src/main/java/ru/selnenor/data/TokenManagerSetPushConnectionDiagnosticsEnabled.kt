/*
 * Stores the on/off flag for push connection diagnostics as a boolean preference.
 */
package ru.selnenor.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setPushConnectionDiagnosticsEnabled(enabled: Boolean) {
    set(TokenManager.PUSH_CONNECTION_DIAGNOSTICS_ENABLED_KEY, enabled)
}
