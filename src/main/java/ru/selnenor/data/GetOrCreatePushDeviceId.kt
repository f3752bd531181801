/*
 * Writes the given device id under PUSH_DEVICE_ID_KEY, replacing any stored value.
 */
package ru.selnenor.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.getOrCreatePushDeviceId(deviceId: String) {
    set(TokenManager.PUSH_DEVICE_ID_KEY, deviceId)
}
