/*
 * Starts push registration and a device announcement after sign-in, logging the request first.
 * Each job runs in its own IO coroutine on the caller's scope, so neither waits for the other and
 * this function returns without waiting for either.
 */
package ru.selnenor

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.selnenor.data.api.AnnounceDeviceRequest
import ru.selnenor.data.api.androidDeviceModelLabel
import ru.selnenor.data.push.ParentPushDispatcher

suspend fun registerPushAfterAuth(
  scope: CoroutineScope,
  context: Context,
  activity: MainActivity,
) {
  activity.logCollector.iNow(
    "MainActivity",
    "event=main_activity_push_registration_requested source=authenticated_session",
  )
  scope.launch(Dispatchers.IO) {
    ParentPushDispatcher.ensureRegisteredForSelected(
      context.applicationContext,
      activity.tokenManager,
      activity.authApi,
      activity.logCollector,
      activity.pushTransportPreferenceStore,
    )
  }
  scope.launch(Dispatchers.IO) {
    // A failed announcement is caught and logged by exception class only, so the error does not
    // propagate out of this coroutine.
    runCatching {
      activity.devicesApi.announce(
        AnnounceDeviceRequest(
          androidDeviceModelLabel(),
          "1.2.0",
        ),
      )
    }.onFailure { error ->
      activity.logCollector.w("MainActivity", "event=device_announce_failed type=${error.javaClass.simpleName}")
    }
  }
}
