package ru.selnenor.chat.core.model

/**
 * Result of a vote call, with dedicated cases for an already cast vote and
 * a closed poll.
 */
sealed class VotePollResult {
    data class Success(val poll: Poll) : VotePollResult()
    object AlreadyVoted : VotePollResult()
    object Closed : VotePollResult()
    /**
     * Any other failure, keeping the throwable that caused it.
     */
    data class Error(val throwable: Throwable) : VotePollResult()
}
