/*
 * Pairs a poll option id with its voter count, without text.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class PollOptionVoteCount(
    val id: String,
    @SerializedName("voter_count") val voterCount: Int = 0,
)
