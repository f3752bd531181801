/*
 * Request body holding the device model and app version strings, with snake_case property names.
 */
package ru.selnenor.data.api

data class AnnounceDeviceRequest(
    val device_model: String,
    val app_version: String,
)
