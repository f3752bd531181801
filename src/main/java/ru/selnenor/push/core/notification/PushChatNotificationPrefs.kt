package ru.selnenor.push.core.notification

/** Опциональные настройки представления DM/групп. */
data class PushChatNotificationPrefs(
  val dmEnabled: Boolean = true,
  val groupsEnabled: Boolean = true,
  val showPreview: Boolean = true,
  val soundEnabled: Boolean = true,
  val vibrationEnabled: Boolean = true,
  val channelVersion: Int = 0,
)
