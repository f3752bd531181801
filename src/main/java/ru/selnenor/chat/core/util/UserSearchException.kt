/*
 * Carries a UserSearchFailure out of searchPublicUsers as a thrown exception.
 */
package ru.selnenor.chat.core.util

class UserSearchException(val failure: UserSearchFailure) : Exception()
