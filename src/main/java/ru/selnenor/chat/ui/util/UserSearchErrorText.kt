/*
 * Turns a user search error, either a local query validation result or a failed search, into
 * display text taken from string resources, except for messages supplied by the server.
 */
package ru.selnenor.chat.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.chat.core.util.UserSearchError
import ru.selnenor.chat.core.util.UserSearchFailure
import ru.selnenor.chat.core.util.UserSearchValidationError
import ru.selnenor.chat.ui.R

/**
 * Composable because stringResource reads resources from the current composition.
 */
@Composable
fun userSearchErrorText(error: UserSearchError): String = when (error) {
    is UserSearchError.InvalidQuery -> when (error.reason) {
        UserSearchValidationError.EMPTY -> stringResource(R.string.chat_search_err_empty)
        UserSearchValidationError.NOT_LETTER -> stringResource(R.string.chat_search_err_not_letter)
        UserSearchValidationError.INVALID_CHARS -> stringResource(R.string.chat_search_err_invalid_chars)
    }
    is UserSearchError.Failed -> when (val reason = error.reason) {
        // Server failures for an empty query or a query not starting with a letter reuse the local
        // validation strings, so both paths show the same text.
        UserSearchFailure.QueryRequired -> stringResource(R.string.chat_search_err_empty)
        UserSearchFailure.MustStartWithLetter -> stringResource(R.string.chat_search_err_not_letter)
        UserSearchFailure.UserNotFound -> stringResource(R.string.chat_discovery_nobody_found)
        is UserSearchFailure.HttpError -> stringResource(R.string.chat_search_err_http, reason.code)
        is UserSearchFailure.ServerMessage -> reason.message
        UserSearchFailure.Generic -> stringResource(R.string.chat_search_err_generic)
    }
}
