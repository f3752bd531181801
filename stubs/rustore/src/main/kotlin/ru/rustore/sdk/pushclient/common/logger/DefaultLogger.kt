/*
 * RuStore SDK stand-in (stubs/rustore), not the vendor's code: the SDK is not served here, so this
 * holds only what the app calls, written from those callers.
 */
package ru.rustore.sdk.pushclient.common.logger

import android.util.Log

/** Logger handed to [ru.rustore.sdk.pushclient.RuStorePushClient.init]; writes to logcat. */
class DefaultLogger(private val tag: String = "RuStorePushStandIn") {
    internal fun warn(message: String) {
        Log.w(tag, message)
    }
}
