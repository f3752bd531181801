/*
 * Device id and app variant are required; transport is optional, defaulting to null.
 */
package ru.selnenor.push.core.model

data class RevokePushRequest(
    val device_id: String,
    val app_variant: String,
    val transport: String? = null,
)
