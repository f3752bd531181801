/*
 * Groups an id, email, name and guardian_role into one immutable record.
 */
package ru.selnenor.data.api

data class ParentWithRole(
    val id: String,
    val email: String,
    val name: String,
    val guardian_role: String
)
