/*
 * Checklist title and item texts to send; clientId may be omitted and then stays null.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class CreateChecklistRequest(
    val title: String,
    val items: List<String>,
    @SerializedName("client_id")
    val clientId: String? = null,
)
