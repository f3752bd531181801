/*
 * Request body setting the auto-delete time-to-live in seconds, sent as ttl_seconds.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class UpdateAutoDeleteRequest(
    @SerializedName("ttl_seconds") val ttlSeconds: Int
)
