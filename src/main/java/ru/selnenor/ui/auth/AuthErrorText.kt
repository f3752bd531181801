/*
 * Maps each sign-in error kind to its string resource, resolved in the current locale. The when
 * has no else branch, so a new error kind won't compile until it gets a string here.
 */
package ru.selnenor.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.R

/** The short text for a sign-in [error], one string per kind. */
@Composable
internal fun authErrorText(error: AuthError): String = stringResource(
    when (error) {
        AuthError.EmptyEmail -> R.string.auth_err_empty_email
        AuthError.WrongCode -> R.string.auth_err_wrong_code
        AuthError.NoNetwork -> R.string.auth_err_no_network
        // Server errors show the generic text rather than a text of their own.
        AuthError.ServerError -> R.string.auth_err_generic
        is AuthError.RateLimited -> R.string.auth_err_rate_limited
        AuthError.CodeExpired -> R.string.auth_err_code_expired
        AuthError.TooManyAttempts -> R.string.auth_err_too_many_attempts
        AuthError.SeedFailed -> R.string.auth_err_seed_failed
        AuthError.CodeLength -> R.string.auth_err_code_length
    },
)
