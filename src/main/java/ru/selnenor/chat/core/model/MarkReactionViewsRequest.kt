/*
 * Carries a list of message IDs, sent under the message_ids key.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class MarkReactionViewsRequest(
    @SerializedName("message_ids") val messageIds: List<String>,
)
