/*
 * Device id and transport pair; both fields are required and non-null.
 */
package ru.selnenor.push.core.model

data class PushProbeApiRequest(
    val device_id: String,
    val transport: String,
)
