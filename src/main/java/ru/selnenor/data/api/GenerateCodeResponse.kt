/*
 * Reply from generateLinkingCode, holding the code and its expires_at value, both as plain
 * strings.
 */
package ru.selnenor.data.api

data class GenerateCodeResponse(
    val code: String,
    val expires_at: String
)
