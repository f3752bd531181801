package ru.selnenor.chat.core.model

/**
 * Update room request
 */
data class UpdateRoomRequest(
    val name: String? = null,
    val description: String? = null
)
