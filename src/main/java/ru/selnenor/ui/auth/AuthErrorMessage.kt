package ru.selnenor.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.R

/**
 * The banner text for a sign-in [error]. Like [authErrorText], except that a rate limit with a
 * known wait also says how long is left, e.g. "(1:15)" for 75 seconds.
 */
@Composable
internal fun authErrorMessage(error: AuthError): String =
    if (error is AuthError.RateLimited && error.retryAfterSec > 0) {
        val sec = error.retryAfterSec
        "${stringResource(R.string.auth_err_rate_limited_in)} (${"%d:%02d".format(sec / 60, sec % 60)})"
    } else {
        authErrorText(error)
    }
