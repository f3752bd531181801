/*
 * Runs the boot steps that fill three Compose states before the rest of the activity can rely on
 * them. Four stored values are read at the same time, then the push transport onboarding flag is
 * written into its state. Only when no transport has been chosen yet does it look up missing entry
 * permissions. The boot-complete flag is set last, and the elapsed time is logged.
 */
package ru.selnenor

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import ru.selnenor.permissions.AppPermissions
import ru.selnenor.ui.permissions.PermissionNagGate

/**
 * Boot sequence: reads the stored session state, the push transport onboarding flag and,
 * when no transport was chosen yet, the missing entry permissions.
 */
private suspend fun CoroutineScope.runMainActivityBoot(
  activity: MainActivity,
  pushTransportChosenDelegate: MutableState<Boolean>,
  entryPermissionsPendingDelegate: MutableState<Boolean>,
  bootCompleteDelegate: MutableState<Boolean>,
) {
  val bootStartedAt = System.currentTimeMillis()
  activity.logCollector.iNow("MainActivity", "event=main_activity_boot_start")

  // Starting all four reads before awaiting any lets their first() waits overlap. Only the
  // onboarding value is kept; the other awaits just hold the boot until each flow has emitted
  // once.
  val onboardingDeferred =
    async { activity.tokenManager.profileOnboardingCompleted.first() }
  val welcomeShownDeferred =
    async { activity.tokenManager.welcomeShown.first() }
  val accessTokenDeferred = async { activity.tokenManager.accessToken.first() }
  val userIdDeferred = async { activity.tokenManager.userId.first() }
  accessTokenDeferred.await()
  userIdDeferred.await()
  val profileOnboardingCompleted = onboardingDeferred.await()
  welcomeShownDeferred.await()

  val transportOnboardingDone =
    activity.pushTransportPreferenceStore.isOnboardingCompleted()
  pushTransportChosenDelegate.value = transportOnboardingDone

  // When a transport is already chosen, or the nag gate has already shown this process, the
  // entry-permissions state is left unchanged.
  if (!pushTransportChosenDelegate.value && !PermissionNagGate.shownThisProcess) {
    val missingEntry = withContext(Dispatchers.IO) {
      AppPermissions.missingEntryRequired(activity)
    }
    entryPermissionsPendingDelegate.value = missingEntry.isNotEmpty()
    if (entryPermissionsPendingDelegate.value) {
      activity.logCollector.iNow(
        "MainActivity",
        "event=main_activity_entry_permissions_before_push missing=${missingEntry.size}",
        "Y",
      )
    }
  }
  // This is written after the transport and permission states, so code gated on it sees those
  // values already set.
  bootCompleteDelegate.value = true
  activity.logCollector.iNow(
    "MainActivity",
    "event=main_activity_boot_complete profile_onboarding=$profileOnboardingCompleted " +
      "ms=${System.currentTimeMillis() - bootStartedAt}",
  )
}
