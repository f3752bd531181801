/*
 * Reports whether a username is free; premium_reserved defaults to false.
 */
package ru.selnenor.data.api

data class CheckUsernameResponse(
    val username: String,
    val available: Boolean,
    val premium_reserved: Boolean = false
)
