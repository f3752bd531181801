/*
 * RuStore SDK stand-in (stubs/rustore), not the vendor's code: the SDK is not served here, so this
 * holds only what the app calls, written from those callers.
 */
package ru.rustore.sdk.appupdate.model

/**
 * What the store knows about an update: [updateAvailability] 1 none, 2 available, 3 in
 * progress. The stand-in only builds the "none" answer, which allows no update type.
 */
data class AppUpdateInfo(
    val updateAvailability: Int,
    val availableVersionCode: Long,
    val updatePriority: Int,
) {
    /** True only when an update is available; the stand-in never offers one. */
    fun isUpdateTypeAllowed(appUpdateType: Int): Boolean = updateAvailability == 2 && appUpdateType >= 0
}
