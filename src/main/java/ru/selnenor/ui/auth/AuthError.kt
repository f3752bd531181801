package ru.selnenor.ui.auth

/**
 * Sealed-класс ошибок авторизации.
 */
sealed interface AuthError {
    /**
     * Sealed, so an exhaustive when over AuthError must handle every case declared here.
     */
    object EmptyEmail : AuthError

    object WrongCode : AuthError

    object NoNetwork : AuthError

    object ServerError : AuthError

    /** [retryAfterSec] — через сколько секунд можно повторить запрос. */
    data class RateLimited(val retryAfterSec: Int) : AuthError

    object CodeExpired : AuthError

    object TooManyAttempts : AuthError

    object SeedFailed : AuthError

    object CodeLength : AuthError
}
