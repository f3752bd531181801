package ru.selnenor.data.push

/**
 * Process-wide push state shared between the UI and the push receivers.
 */
object ParentPushContract {
    /**
     * Room whose chat screen is resumed right now, or null. Chat pushes for this room are not
     * shown as notifications.
     */
    @Volatile
    var activeRoomId: String? = null
}
