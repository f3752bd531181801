/*
 * Poll question, option texts and allows_multiple flag to send; clientId may be omitted and stays
 * null.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class CreatePollRequest(
    val question: String,
    val options: List<String>,
    @SerializedName("allows_multiple")
    val allowsMultiple: Boolean,
    @SerializedName("client_id")
    val clientId: String? = null,
)
