package ru.selnenor.data

/**
 * Outcome of the last [TokenManager.refreshTokenSilently]. [SessionRevoked] and [Unauthenticated]
 * are terminal: the session cannot be restored and its tokens are to be cleared.
 */
sealed interface RefreshState {
    /** New tokens were issued and saved. */
    data object Refreshed : RefreshState

    /** The server rejected the refresh token (401/403): the session was ended elsewhere. */
    data object SessionRevoked : RefreshState

    /** No refresh token is stored, so there is no session to refresh. */
    data object Unauthenticated : RefreshState

    /** The refresh did not complete (network error, server error); a later try may succeed. */
    data class Failed(val reason: String) : RefreshState
}
