/*
 * Yandex MapKit stand-in (stubs/mapkit), not the vendor's code: MapKit is not served here, so this
 * holds only what the location picker calls, written from those callers.
 */
package com.yandex.mapkit

import android.content.Context

/** The initialised stand-in: counts the onStart/onStop pairs of the screens that show a map. */
class MapKit internal constructor(
    val applicationContext: Context,
    val locale: String?,
) {
    /** Number of started screens; never below zero. */
    var startedCount: Int = 0
        private set

    /** Called when a screen with a map becomes visible. */
    fun onStart() {
        startedCount += 1
    }

    /** Called when that screen is hidden. */
    fun onStop() {
        if (startedCount > 0) startedCount -= 1
    }
}
