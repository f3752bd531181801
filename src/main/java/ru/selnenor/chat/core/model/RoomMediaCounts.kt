/*
 * Per-room counts of media, files, links and audio, each defaulting to zero.
 */
package ru.selnenor.chat.core.model

data class RoomMediaCounts(
    val media: Int = 0,
    val files: Int = 0,
    val links: Int = 0,
    val audio: Int = 0
)
