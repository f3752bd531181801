/*
 * Gson request body that casts a poll vote as option ids.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class VotePollRequest(
    @SerializedName("option_ids") val optionIds: List<String>,
)
