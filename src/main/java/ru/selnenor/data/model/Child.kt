/*
 * Holds a child's id, email and name; guardian_role defaults to "admin" when not passed.
 */
package ru.selnenor.data.model

data class Child(
    val id: String,
    val email: String,
    val name: String,
    val guardian_role: String = "admin",
)
