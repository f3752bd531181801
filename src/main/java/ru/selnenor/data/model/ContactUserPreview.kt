/*
 * Holds a user's preview fields, mapping the snake_case JSON keys user_id and display_name through
 * Gson.
 */
package ru.selnenor.data.model

import com.google.gson.annotations.SerializedName

data class ContactUserPreview(
    @SerializedName("user_id") val userId: String,
    @SerializedName("display_name") val displayName: String,
    val username: String,
    val role: String
)
