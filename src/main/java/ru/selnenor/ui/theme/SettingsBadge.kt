/*
 * Holds a fixed set of Compose colors, one per named category, as constants on a singleton object.
 */
package ru.selnenor.ui.theme

import androidx.compose.ui.graphics.Color

object SettingsBadge {
    /**
     * Each literal is packed ARGB, and the leading FF alpha byte makes every color fully opaque.
     */
    val Chats = Color(0xFF3B82F6)
    val Privacy = Color(0xFF22C55E)
    val Devices = Color(0xFF0EA5E9)
    val Notifications = Color(0xFFEF4444)
    val Data = Color(0xFFF59E0B)
    val Folders = Color(0xFF6366F1)
    val Power = Color(0xFF84CC16)
    val Language = Color(0xFF8B5CF6)
    val Profile = Color(0xFF06B6D4)
    val Parental = Color(0xFF14B8A6)
}
