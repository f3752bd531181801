/*
 * Carries the mute duration as a string, with no format check here.
 */
package ru.selnenor.chat.core.model

data class MuteRoomRequest(val duration: String)
