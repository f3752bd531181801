/*
 * Pairs a duration code string with the string resource id of its label.
 */
package ru.selnenor.chat.ui.components

internal data class DurationPreset(val code: String, val labelRes: Int)
