/*
 * RuStore SDK stand-in (stubs/rustore), not the vendor's code: the SDK is not served here, so this
 * holds only what the app calls, written from those callers.
 */
package ru.rustore.sdk.appupdate.listener

import ru.rustore.sdk.appupdate.model.InstallState

/** Receives [InstallState] changes of a running update. */
fun interface InstallStateUpdateListener {
    fun onStateUpdated(state: InstallState)
}
