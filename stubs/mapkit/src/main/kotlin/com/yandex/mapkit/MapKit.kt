/*
 * Yandex MapKit stand-in (stubs/mapkit), not the vendor's code: MapKit is not served here, so this
 * holds only what the location picker calls, written from those callers.
 */
package com.yandex.mapkit

import android.content.Context

/** The initialised stand-in; the map screens' onStart and onStop have nothing to do here. */
class MapKit internal constructor(
    val applicationContext: Context,
    val locale: String?,
) {
    /** Called when a screen with a map becomes visible. */
    fun onStart() = Unit

    /** Called when that screen is hidden. */
    fun onStop() = Unit
}
