/*
 * Yandex MapKit stand-in (stubs/mapkit), not the vendor's code: MapKit is not served here, so this
 * holds only what the location picker calls, written from those callers.
 */
package com.yandex.mapkit.map

/** The window of a map view: holds its [map]. */
class MapWindow internal constructor() {
    /** The map shown in this window. */
    val map: Map = Map()
}
