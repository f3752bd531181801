/*
 * Wraps the users array of a user search reply.
 */
package ru.selnenor.chat.core.model

data class PublicUserSearchResponse(
    val users: List<PublicUser>,
)
