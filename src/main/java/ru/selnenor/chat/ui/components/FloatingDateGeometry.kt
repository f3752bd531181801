/*
 * Holds the label day, the covered day and a push offset in pixels; they default to null, null and
 * 0.
 */
package ru.selnenor.chat.ui.components

private data class FloatingDateGeometry(
    val labelDay: Long? = null,
    val coveredDay: Long? = null,
    val pushOffsetPx: Float = 0f,
)
