/*
 * Yandex MapKit stand-in (stubs/mapkit), not the vendor's code: MapKit is not served here, so this
 * holds only what the location picker calls, written from those callers.
 */
package com.yandex.mapkit

import android.content.Context

/**
 * Entry point of the stand-in: keeps the key, locale and application context it is given and hands
 * out the one [MapKit] instance. [getInstance] before [initialize] fails the way the SDK does.
 */
object MapKitFactory {
    @Volatile private var apiKey: String? = null
    @Volatile private var locale: String? = null
    @Volatile private var instance: MapKit? = null

    /** Stores the API key; the stand-in never sends it anywhere. */
    @JvmStatic
    fun setApiKey(key: String) {
        apiKey = key
    }

    /** Stores the locale such as "ru_RU". */
    @JvmStatic
    fun setLocale(value: String?) {
        locale = value
    }

    /** Creates the [MapKit] instance once; a second call keeps the first one. */
    @JvmStatic
    @Synchronized
    fun initialize(context: Context) {
        checkNotNull(apiKey) { "MapKitFactory.setApiKey must be called before initialize" }
        if (instance == null) {
            instance = MapKit(context.applicationContext ?: context, locale)
        }
    }

    /** The instance made by [initialize]. */
    @JvmStatic
    fun getInstance(): MapKit =
        instance ?: throw UnsatisfiedLinkError("MapKitFactory.initialize was not called")
}
