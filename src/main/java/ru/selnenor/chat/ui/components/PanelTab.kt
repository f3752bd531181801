/*
 * The tab choices of a panel, in declaration order, which sets their ordinals.
 */
package ru.selnenor.chat.ui.components

internal enum class PanelTab { Emoji, Gif, Sticker }
