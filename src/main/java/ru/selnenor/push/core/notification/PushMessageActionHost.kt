package ru.selnenor.push.core.notification

/** Вызовы к основному приложению из background-действий (mark read / reply). */
interface PushMessageActionHost {
  /**
   * Both calls suspend, so callers need a coroutine scope.
   */
  suspend fun markChatRead(roomId: String, latestMessageId: String?): Boolean

  suspend fun sendChatReply(roomId: String, text: String): Boolean
}
