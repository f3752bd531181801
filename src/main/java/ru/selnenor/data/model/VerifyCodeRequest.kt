/*
 * Pairs an email with a code string, both serialized under their property names.
 */
package ru.selnenor.data.model

data class VerifyCodeRequest(
    val email: String,
    val code: String
)
