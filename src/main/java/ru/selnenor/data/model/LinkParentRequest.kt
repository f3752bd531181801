/*
 * Carries one parent_email value, whose property name is itself the serialized key.
 */
package ru.selnenor.data.model

data class LinkParentRequest(val parent_email: String)
