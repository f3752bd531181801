package ru.selnenor.call.core.signaling

/** Токен доступа для signaling. */
interface CallSignalAuthProvider {
    /**
     * Suspends and may return null, so call it from a coroutine.
     */
    suspend fun accessToken(): String?
}
