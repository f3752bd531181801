/*
 * Carries a single refresh_token, whose property name is itself the serialized key.
 */
package ru.selnenor.data.model

data class RefreshTokenRequest(val refresh_token: String)
