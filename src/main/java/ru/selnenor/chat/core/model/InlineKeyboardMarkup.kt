/*
 * Holds keyboard buttons as a list of rows, serialized under inline_keyboard.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class InlineKeyboardMarkup(
    @SerializedName("inline_keyboard") val inlineKeyboard: List<List<InlineKeyboardButton>>,
)
