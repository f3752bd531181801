/*
 * Response body whose messages list Gson fills from the messages key.
 */
package ru.selnenor.chat.core.model

data class ForwardMessagesResponse(val messages: List<Message>)
