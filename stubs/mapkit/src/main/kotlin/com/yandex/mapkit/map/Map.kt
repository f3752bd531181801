/*
 * Yandex MapKit stand-in (stubs/mapkit), not the vendor's code: MapKit is not served here, so this
 * holds only what the location picker calls, written from those callers.
 */
package com.yandex.mapkit.map

import com.yandex.mapkit.geometry.Point

/** The map of one [MapWindow]: keeps the last camera position it was moved to. */
class Map internal constructor() {
    /** The current camera; starts at (0, 0), zoom 0 until the first [move]. */
    var cameraPosition: CameraPosition = CameraPosition(Point(0.0, 0.0), 0f, 0f, 0f)
        private set

    /** Moves the camera at once; the stand-in has no animation. */
    fun move(position: CameraPosition) {
        cameraPosition = position
    }
}
