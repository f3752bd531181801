/*
 * Builds a display label for the device model, preferring a marketing name read from system
 * properties, then combining Build manufacturer and model, and finally falling back to "Android"
 * when everything is blank.
 */
package ru.selnenor.data.api

import android.os.Build
import java.util.Locale

/** Человекочитаемое название модели устройства; при отсутствии данных — «Android». */
fun androidDeviceModelLabel(): String {
    val system =
        readSystemProperty("ro.product.marketname")
            ?: readSystemProperty("ro.vendor.product.marketname")
            ?: readSystemProperty("ro.config.marketing_name")
    val man = Build.MANUFACTURER.orEmpty().trim()
    val mod = Build.MODEL.orEmpty().trim()
    val base =
        when {
            !system.isNullOrBlank() -> system.trim()
            mod.isEmpty() -> man
            man.isEmpty() -> mod
            // Avoids repeating the brand when the model already starts with it,
            // case-insensitively. For example, man "Samsung" and mod "SAMSUNG SM-G991B" yield just
            // the model.
            mod.lowercase(Locale.ROOT).startsWith(man.lowercase(Locale.ROOT)) -> mod
            else -> "$man $mod"
        }
    val tidy =
        base.replaceFirstChar {
            if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString()
        }
    return tidy.ifBlank { "Android" }
}

/**
 * Returns null when the property is blank or the reflective lookup throws, so the elvis chain
 * moves on to the next key.
 */
private fun readSystemProperty(key: String): String? =
    try {
        val spClass = Class.forName("android.os.SystemProperties")
        val get = spClass.getMethod("get", String::class.java)
        (get.invoke(null, key) as? String)?.takeIf { it.isNotBlank() }
    } catch (_: Throwable) {
        null
    }
