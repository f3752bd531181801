/*
 * Carries a child id and a target parent id, and the snake_case property names serve directly as
 * JSON keys.
 */
package ru.selnenor.data.api

data class RemoveParentRequest(
    val child_id: String,
    val target_parent_id: String
)
