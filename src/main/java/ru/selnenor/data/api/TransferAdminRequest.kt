/*
 * Pairs a child id with a target parent id, and the property names serve directly as JSON keys.
 */
package ru.selnenor.data.api

data class TransferAdminRequest(
    val child_id: String,
    val target_parent_id: String
)
