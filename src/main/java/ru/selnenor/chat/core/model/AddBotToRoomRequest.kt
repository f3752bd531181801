package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

/** Запрос на добавление бота в комнату. */
data class AddBotToRoomRequest(
    @SerializedName("room_id") val roomId: String
)
