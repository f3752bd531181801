/*
 * Request body for generateLinkingCode; it carries only the PIN as a string.
 */
package ru.selnenor.data.api

data class GenerateCodeRequest(
    val pin: String
)
