/*
 * Backend stand-in (stubs/backend), not the product's server: an issued token pair.
 */
package ru.selnenor.stub.backend

import java.time.Instant

/**
 * An access/refresh token pair of one user on one device. The access token expires; the refresh
 * token is replaced on every refresh.
 */
class AuthSession(
    val accessToken: String,
    val refreshToken: String,
    val userId: String,
    val deviceId: String,
    val accessExpiresAt: Instant,
)
