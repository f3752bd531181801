/*
 * Tells whether the app holds fine or coarse location permission; either one alone is enough.
 */
package ru.selnenor.ui.chats.location

import android.content.Context

/** Вспомогательные проверки разрешений на локацию. */
internal object ContextCompatChecks {
    /**
     * Both permissions are checked on every call with nothing cached, so a permission changed
     * while the app runs shows on the next call.
     */
    fun hasLocationPermission(context: Context): Boolean {
        val fine = context.checkSelfPermission(
            android.Manifest.permission.ACCESS_FINE_LOCATION,
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        val coarse = context.checkSelfPermission(
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }
}
