package ru.selnenor.chat.core.auth

// ── Internal models ──

internal data class SharedRefreshTokenRequest(val refresh_token: String)
