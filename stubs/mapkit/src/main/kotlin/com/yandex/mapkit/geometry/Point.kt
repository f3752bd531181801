/*
 * Yandex MapKit stand-in (stubs/mapkit), not the vendor's code: MapKit is not served here, so this
 * holds only what the location picker calls, written from those callers.
 */
package com.yandex.mapkit.geometry

/** A geographic point in degrees. */
data class Point(
    val latitude: Double,
    val longitude: Double,
)
