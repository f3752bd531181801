/*
 * Holds one inline keyboard button; Gson maps callbackData to the callback_data key.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class InlineKeyboardButton(
    val text: String,
    @SerializedName("callback_data") val callbackData: String? = null,
    val url: String? = null,
)
