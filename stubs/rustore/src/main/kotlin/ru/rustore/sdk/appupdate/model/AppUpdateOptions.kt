/*
 * RuStore SDK stand-in (stubs/rustore), not the vendor's code: the SDK is not served here, so this
 * holds only what the app calls, written from those callers.
 */
package ru.rustore.sdk.appupdate.model

/** Options for an update flow; [appUpdateType] 0 is the flexible flow. */
class AppUpdateOptions private constructor(val appUpdateType: Int) {
    /** Builds [AppUpdateOptions]. */
    class Builder {
        private var type = 0

        fun appUpdateType(type: Int): Builder = apply { this.type = type }

        fun build(): AppUpdateOptions = AppUpdateOptions(type)
    }
}
