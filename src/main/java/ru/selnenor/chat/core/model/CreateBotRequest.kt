/*
 * Carries the username and name supplied when a bot is created.
 */
package ru.selnenor.chat.core.model

data class CreateBotRequest(
    val username: String,
    val name: String,
)
