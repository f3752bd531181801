/*
 * Request body carrying a notification level string under the notification_level key.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class UpdateNotificationLevelRequest(
    @SerializedName("notification_level") val notificationLevel: String
)
