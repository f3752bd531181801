package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.model.WSPollVotePayload

/**
 * Mirrors a poll vote broadcast into the local Room row: the per-option
 * voter counts and the voter total are written as the broadcast carries
 * them.
 *
 * Failure isolated: a thrown Room write logs at warn but does not
 * propagate.
 */
internal suspend fun BaseChatDetailViewModel.applyPollVoteUpdate(payload: WSPollVotePayload) {
    val writer = messageWriter ?: return
    try {
        // For example, options (a,3),(b,5) give {a=3, b=5}. A repeated id keeps its last count,
        // and no options give an empty map.
        val votes = payload.optionsOrEmpty.associate { it.id to it.voterCount }
        writer.applyPollVote(
            messageServerId = payload.messageId,
            optionVoterCounts = votes,
            totalVoterCount = payload.totalVoterCount,
            // The own selection is not taken from the broadcast.
            myVotedOptionIds = null,
        )
    } catch (e: Throwable) {
        logBase(
            "w",
            "event=ws_poll_vote_room_write_failed type=${e.javaClass.simpleName} message=${e.message}",
        )
    }
}
