/*
 * Vote counts per option and the total voter count for one poll message in a room.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class WSPollVotePayload(
    @SerializedName("poll_id") val pollId: String,
    @SerializedName("message_id") val messageId: String,
    @SerializedName("room_id") val roomId: String,
    val options: List<PollOptionVoteCount>? = null,
    @SerializedName("total_voter_count") val totalVoterCount: Int = 0
) {
    /**
     * Recomputed on every read, so callers get an empty list instead of null.
     */
    val optionsOrEmpty: List<PollOptionVoteCount> get() = options ?: emptyList()
}
