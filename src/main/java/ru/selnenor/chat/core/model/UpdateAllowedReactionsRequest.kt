/*
 * Request body listing allowed reactions, sent under the allowed_reactions key.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class UpdateAllowedReactionsRequest(
    @SerializedName("allowed_reactions") val allowedReactions: List<String>
)
