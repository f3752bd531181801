/*
 * RuStore SDK stand-in (stubs/rustore), not the vendor's code: the SDK is not served here, so this
 * holds only what the app calls, written from those callers.
 */
package ru.rustore.sdk.appupdate.model

/** Download/install progress reported to an update listener. */
data class InstallState(
    val installStatus: Int,
    val totalBytesToDownload: Long = 0L,
    val installErrorCode: Int = 0,
)
