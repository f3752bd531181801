/*
 * Holds a poll read through Gson's snake_case field names, and its getters treat absent option and
 * vote lists as empty.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

/** Poll attached to a message. */
data class Poll(
    val id: String,
    @SerializedName("message_id") val messageId: String,
    @SerializedName("room_id") val roomId: String,
    val question: String,
    @SerializedName("allows_multiple") val allowsMultiple: Boolean = false,
    @SerializedName("is_closed") val isClosed: Boolean = false,
    val options: List<PollOption>? = null,
    @SerializedName("total_voter_count") val totalVoterCount: Int = 0,
    @SerializedName("my_voted_option_ids") val myVotedOptionIds: List<String>? = null,
) {
    val optionsOrEmpty: List<PollOption> get() = options ?: emptyList()
    val myVotes: List<String> get() = myVotedOptionIds ?: emptyList()
    /**
     * True only when my_voted_option_ids has at least one id; a null list and an empty list both
     * give false.
     */
    val hasVoted: Boolean get() = myVotes.isNotEmpty()
}
