/*
 * Outcome of pinning a room: a pinned order, a premium requirement, or an error.
 */
package ru.selnenor.chat.core.model

sealed class PinRoomResult {
    data class Success(val pinnedOrder: Int) : PinRoomResult()
    object PremiumRequired : PinRoomResult()
    data class Error(val throwable: Throwable) : PinRoomResult()
}
