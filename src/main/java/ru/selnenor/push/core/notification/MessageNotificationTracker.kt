/*
 * Maps chat rooms to notification ids in a block starting at baseId and keeps each room's latest
 * message id in a concurrent map. cancelRoom forgets the room, cancels its notification, and drops
 * the group summary once no other chat notification in the block remains.
 */
package ru.selnenor.push.core.notification

import android.app.NotificationManager
import android.content.Context
import java.util.concurrent.ConcurrentHashMap

object MessageNotificationTracker {
  private val lastMessageIds = ConcurrentHashMap<String, String>()

  const val SUMMARY_OFFSET: Int = 999
  const val GENERIC_OFFSET: Int = 900
  const val GENERIC_RANGE: Int = 90
  const val CHAT_RANGE: Int = 900
  const val GROUP_KEY: String = "ru.selnenor.MESSAGES"

  fun notificationIdFor(baseId: Int, roomId: String): Int {
    // Double modulo keeps the offset in 0..899 for negative hashes, e.g. hash -5 gives (-5 + 900)
    // % 900 = 895.
    val offset = (roomId.hashCode() % CHAT_RANGE + CHAT_RANGE) % CHAT_RANGE
    return baseId + offset
  }

  fun rememberLastMessage(roomId: String, messageId: String?) {
    if (!messageId.isNullOrBlank()) {
      lastMessageIds[roomId] = messageId
    }
  }

  fun lastMessageId(roomId: String): String? = lastMessageIds[roomId]

  fun cancelRoom(context: Context, baseId: Int, roomId: String): Boolean {
    lastMessageIds.remove(roomId)
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val notificationId = notificationIdFor(baseId, roomId)
    // Checked before cancel; reports whether the room's notification was showing, false if the
    // query fails.
    val hadOnly = runCatching {
      manager.activeNotifications.any { it.id == notificationId }
    }.getOrDefault(false)
    manager.cancel(notificationId)
    // Defaults to true on failure so the summary is kept rather than cancelled blindly.
    val remainingOwn = runCatching {
      manager.activeNotifications.any { it.id != notificationId && it.id in baseId until baseId + CHAT_RANGE }
    }.getOrDefault(true)
    if (!remainingOwn) {
      manager.cancel(summaryId(baseId))
    }
    return hadOnly
  }

  /** Сводка группы — за пределами диапазона чатов [CHAT_RANGE]. */
  fun summaryId(baseId: Int): Int = baseId + SUMMARY_OFFSET
}
