/*
 * Logs the logout, revokes push registrations, wipes the session and then clears tokens, so
 * revocation is given the token manager before its tokens are cleared.
 */
package ru.selnenor

import android.content.Context
import ru.selnenor.data.push.ParentPushDispatcher

suspend fun revokePushAndWipeSession(context: Context, activity: MainActivity) {
  activity.logCollector.iNow("MainActivity", "event=main_activity_push_revoke_requested reason=logout")
  ParentPushDispatcher.revokeAll(
    context.applicationContext,
    activity.tokenManager,
    activity.authApi,
    activity.logCollector,
  )
  // Wipe the user session before the tokens are cleared.
  activity.userSessionWiper.wipe("logout")
  activity.tokenManager.clearTokens()
}
