/*
 * Holds the pinned position that Gson reads from the pinned_order key.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class PinRoomResponse(@SerializedName("pinned_order") val pinnedOrder: Int)
