/*
 * Gson request body that sends chat folder ids under the ordered_ids key.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class ReorderChatFoldersRequest(
    @SerializedName("ordered_ids") val orderedIds: List<String>
)
