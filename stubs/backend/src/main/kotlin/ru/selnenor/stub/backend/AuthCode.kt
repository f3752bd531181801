/*
 * Backend stand-in (stubs/backend), not the product's server: a mailed sign-in code.
 */
package ru.selnenor.stub.backend

import java.time.Instant

/**
 * The code and magic-link token "mailed" to [email]; readable at `GET /_stub/codes?email=`.
 */
class AuthCode(val email: String, val code: String, val magicToken: String, val createdAt: Instant, val expiresAt: Instant) {
    var attempts = 0
}
