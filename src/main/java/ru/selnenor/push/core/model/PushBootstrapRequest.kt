/*
 * Device, app variant and transport payload; platform defaults to android and transport to google.
 */
package ru.selnenor.push.core.model

import com.google.gson.JsonObject

data class PushBootstrapRequest(
    val device_id: String,
    val platform: String = "android",
    val app_variant: String,
    val transport: String = "google",
    val endpoint: String? = null,
    val meta: JsonObject? = null,
)
