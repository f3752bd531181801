package ru.selnenor.data.repository

/**
 * Error categories for the auth API flow. The UI reacts to [kind] rather than the
 * raw code; `retryAfterSec` carries the wait time when one is known.
 */
class AuthApiException(
    val kind: Kind,
    val retryAfterSec: Int = 0,
    message: String? = null
) : Exception(message ?: kind.name) {
    /**
     * retryAfterSec defaults to 0, so zero means no known wait time.
     */
    enum class Kind { WRONG_CODE, CODE_EXPIRED, TOO_MANY_ATTEMPTS, RATE_LIMITED, NO_NETWORK, SERVER, SEED_FAILED }
}
