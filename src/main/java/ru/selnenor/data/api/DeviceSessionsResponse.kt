/*
 * Wraps the sessions returned by listDevices; devices defaults to an empty list.
 */
package ru.selnenor.data.api

data class DeviceSessionsResponse(
    val devices: List<DeviceSessionDto> = emptyList()
)
