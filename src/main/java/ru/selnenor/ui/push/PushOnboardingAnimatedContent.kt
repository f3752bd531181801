/*
 * Renders the push-onboarding check panel from the current UI state and wires its buttons to the
 * view model and the activity. Each callback is remembered per view model or activity, so
 * recomposition reuses the same lambda, and any callback that needs the activity is null when
 * there is none.
 */
package ru.selnenor.ui.push

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ru.selnenor.MainActivity
import ru.selnenor.permissions.AppPermissions

@Composable
internal fun AnimatedVisibilityScope.PushOnboardingAnimatedContent(
    viewModel: PushOnboardingViewModel,
    activity: MainActivity?,
    stateDelegate: State<PushOnboardingUiState>
) {
    val state = stateDelegate.value
    CheckPanel(
        state = state.check,
        onRunCheck = remember(viewModel) { { viewModel.runSelfCheck() } },
        onResolve = remember(activity) {
            // Without an activity this callback is null, so CheckPanel gets no resolve handler.
            activity?.let { act ->
                { viewModel.resolveRuStoreUnavailability(act) }
            }
        },
        onGrantNotifications = remember(activity) {
            activity?.let { act ->
                {
                    // The view model is told the fix has started before the permission request is
                    // launched.
                    viewModel.onNotificationsFixStarted()
                    act.requestNotificationAccess()
                }
            }
        },
        // The autostart settings screen is only offered on Xiaomi devices
        onOpenAutostart = remember(activity) {
            // This stays null unless there is an activity and the brand check passes.
            activity?.takeIf { AppPermissions.isXiaomiBrand }?.let { act ->
                {
                    viewModel.onAutostartFixStarted()
                    act.openMiuiAutostartSettings()
                }
            }
        },
        resolving = state.resolvingRuStore,
    )
}
