/*
 * The two steps of the mute sheet: choosing an action, then picking a duration.
 */
package ru.selnenor.chat.ui.components

internal enum class MuteStage { OPTIONS, DURATION }
