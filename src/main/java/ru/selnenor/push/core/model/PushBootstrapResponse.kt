/*
 * Carries the device fields plus subscription id, status and a last-seen time held as a plain
 * string.
 */
package ru.selnenor.push.core.model

import com.google.gson.JsonObject

data class PushBootstrapResponse(
    val subscription_id: String,
    val device_id: String,
    val platform: String,
    val app_variant: String,
    val transport: String = "google",
    val endpoint: String? = null,
    val meta: JsonObject? = null,
    val status: String,
    val last_seen_at: String,
)
