/*
 * Request body that carries one role value as a plain string.
 */
package ru.selnenor.chat.core.model

data class SetMemberRoleRequest(val role: String)
