/*
 * Sends a poll vote through the repository and reports the outcome only in log lines, one before
 * the call and one for the result kind; nothing is returned or stored.
 */
package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.model.VotePollResult
import ru.selnenor.chat.core.repository.ChatRepository

internal suspend fun BaseChatDetailViewModel.sendVotePoll(
    pollId: String,
    optionIds: List<String>,
    repo: ChatRepository,
    messageId: String,
) {
    logBase(
        "iNow",
        "event=chat_vote_poll_start poll_id=${pollId.take(8)} options=${optionIds.size}",
    )
    // Each branch logs the poll id cut to its first eight characters, so a five-character id is
    // logged whole; only the success branch logs the total voter count.
    when (val result = repo.votePoll(pollId, optionIds)) {
        is VotePollResult.Success -> logBase(
            "iNow",
            "event=chat_vote_poll_ok poll_id=${pollId.take(8)} total=${result.poll.totalVoterCount}",
        )
        is VotePollResult.AlreadyVoted -> logBase(
            "i",
            "event=chat_vote_poll_already poll_id=${pollId.take(8)}",
        )
        is VotePollResult.Closed -> logBase(
            "i",
            "event=chat_vote_poll_closed poll_id=${pollId.take(8)}",
        )
        is VotePollResult.Error -> logBase(
            "w",
            "event=chat_vote_poll_failed poll_id=${pollId.take(8)} message=${result.throwable.message}",
        )
    }
}
