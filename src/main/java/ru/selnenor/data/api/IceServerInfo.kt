/*
 * Describes one ICE server by its URL list, with optional username and credential that both
 * default to null.
 */
package ru.selnenor.data.api

data class IceServerInfo(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null
)
