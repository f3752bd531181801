/*
 * Wraps the list of IceServerInfo entries under an ice_servers field.
 */
package ru.selnenor.data.api

data class IceServersResponse(
    val ice_servers: List<IceServerInfo>
)
