/*
 * Prepares and runs user searches. Input is normalized, shouldQueryUserSearch decides whether to
 * send it, and searchPublicUsers calls the API, throwing UserSearchException with a failure read
 * from the error body. When the query is shaped like a username of at least five characters and no
 * result matches it exactly, a direct lookup's user is put first.
 */
package ru.selnenor.chat.core.util

import retrofit2.Response
import ru.selnenor.chat.core.api.ChatApi
import ru.selnenor.chat.core.model.PublicUser

const val NAME_SEARCH_MIN_LENGTH = 3

private val USER_SEARCH_QUERY_REGEX = Regex("^[a-z][a-z0-9_]{0,31}$")

fun normalizeUserSearchQuery(input: String): String {
    return input.trim()
        .removePrefix("@")
        .lowercase()
        .take(64)
}

/**
 * Username-shaped queries are sent at any length, so "ab" is sent; others need three characters,
 * so "1a" is skipped.
 */
fun shouldQueryUserSearch(normalized: String): Boolean {
    if (normalized.isEmpty()) return false
    if (USER_SEARCH_QUERY_REGEX.matches(normalized)) return true
    return normalized.length >= NAME_SEARCH_MIN_LENGTH
}

fun validateUserSearchQuery(query: String): UserSearchValidationError? {
    if (query.isEmpty()) {
        return UserSearchValidationError.EMPTY
    }
    return null
}

suspend fun searchPublicUsers(chatApi: ChatApi, query: String): List<PublicUser> {
    val resp = chatApi.searchUsers(query)
    if (!resp.isSuccessful || resp.body() == null) {
        throw UserSearchException(resp.toUserSearchFailure())
    }

    val results = resp.body()!!.users
    val queryMatchesResult = results.any { it.username.equals(query, ignoreCase = true) }
    // For "bob" (too short) or "1abc" (not username-shaped), the direct lookup is skipped.
    val shouldTryExact = USER_SEARCH_QUERY_REGEX.matches(query) && query.length >= 5

    if (!shouldTryExact || queryMatchesResult) {
        return results
    }

    // The search gave no exact username match, so look the username up directly and put it first
    val exactResp = chatApi.getUserByUsername(query)
    if (!exactResp.isSuccessful || exactResp.body() == null) {
        return results
    }

    return listOf(exactResp.body()!!) + results
}

private fun Response<*>.toUserSearchFailure(): UserSearchFailure {
    val body = errorBody()?.string()
    // Empty or missing error text falls back to the status code.
    if (body.isNullOrBlank()) {
        return UserSearchFailure.HttpError(code())
    }

    return when {
        body.contains("Query is required", ignoreCase = true) -> UserSearchFailure.QueryRequired
        body.contains("Query must start with a latin letter", ignoreCase = true) -> UserSearchFailure.MustStartWithLetter
        body.contains("User not found", ignoreCase = true) -> UserSearchFailure.UserNotFound
        else -> UserSearchFailure.ServerMessage(body)
    }
}
