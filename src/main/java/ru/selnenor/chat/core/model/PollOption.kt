/*
 * Holds one poll choice; a missing voter_count gives 0.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class PollOption(
    val id: String,
    val text: String,
    @SerializedName("voter_count") val voterCount: Int = 0,
)
