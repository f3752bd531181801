package ru.selnenor.push.core.notification

import ru.selnenor.push.core.PushHostBridge
import ru.selnenor.push.core.PushLogSink

/** Зависимости для действий кнопок. */
class PushMessageActionEnvironment(
  val config: PushNotificationConfig,
  val hostBridge: PushHostBridge,
  val logSink: PushLogSink,
  val host: PushMessageActionHost,
)
