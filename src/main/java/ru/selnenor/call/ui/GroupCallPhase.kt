/*
 * Names a group call's stages and the ways joining can end or fail.
 */
package ru.selnenor.call.ui

enum class GroupCallPhase {
    JOINING,
    ACTIVE,
    RECONNECTING,
    ENDED,
    ROOM_FULL,
    BUSY_IN_CALL,
    CALL_ENDED_BEFORE_JOIN,
    IN_OTHER_CALL,
    FAILED,
}
