/*
 * Holds one device session from the device list; every field has a default of an empty string or
 * false.
 */
package ru.selnenor.data.api

data class DeviceSessionDto(
    val device_id: String = "",
    val platform: String = "",
    val app_variant: String = "",
    val device_model: String = "",
    val app_version: String = "",
    val last_ip: String = "",
    val geo_country: String = "",
    val geo_city: String = "",
    val created_at: String = "",
    val last_seen_at: String = "",
    val is_current: Boolean = false
)
