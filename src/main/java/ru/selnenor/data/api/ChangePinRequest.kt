/*
 * Request body that pairs a child id with the new pin value.
 */
package ru.selnenor.data.api

data class ChangePinRequest(
    val child_id: String,
    val pin: String,
)
