/*
 * Picks and builds one permission wizard pane for a target index supplied by AnimatedContent. It
 * wires the grant, skip and back actions to the shared mutable index, warning flag and
 * runtime-asked flag. Only the pane whose index equals the current index shows the denial state
 * and the per-member grant state. Panes that are entering or leaving during a transition therefore
 * stay neutral.
 */
package ru.selnenor.ui.permissions

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.selnenor.MainActivity
import ru.selnenor.permissions.AppPermission
import ru.selnenor.platform.core.logging.LogCollector

/**
 * The wizard pane for one AnimatedContent target index: a [StepPane] for a real step, the
 * [FinalPane] past the last one.
 */
internal class PermissionWizardStepContent(
    private val steps: List<List<AppPermission>>,
    private val submitting: Boolean,
    private val errorMessage: String?,
    private val onFinished: () -> Unit,
    private val permanentlyDenied: Boolean,
    private val memberGranted: List<Boolean>,
    private val current: List<AppPermission>,
    private val log: LogCollector,
    private val activity: MainActivity,
    private val context: Context,
    private val runtimeAsked: MutableState<Boolean>,
    private val launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val warnVisible: MutableState<Boolean>,
    private val index: MutableIntState,
    private val currentCritical: Boolean,
    private val onGateEvent: (String, Boolean, Boolean) -> Unit,
    private val onExitBack: () -> Unit,
) : @Composable (AnimatedContentScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, targetIndex: Int) {
        // getOrNull returns null for an index past the last step, so with 3 steps a targetIndex of
        // 3 selects the final pane instead of throwing.
        val perms = steps.getOrNull(targetIndex)
        if (perms == null) {
            FinalPane(submitting, errorMessage, onFinished)
            return
        }
        // During a transition, AnimatedContent can compose both the old and the new target, and
        // only the one equal to the current index is live.
        val live = targetIndex == index.intValue
        val deniedHere = permanentlyDenied && live
        // Non-live panes get an empty list, so the grant states are shown only on the live step.
        val groupStates = if (live) memberGranted else emptyList()

        // Each callback is remembered and rebuilt only when one of its captures changes.
        val onPrimary = remember(current, log, permanentlyDenied, activity, context, runtimeAsked, launcher) {
            { requestCurrent(current, log, permanentlyDenied, activity, launcher, context, runtimeAsked) }
        }
        val onSkip = remember(current, warnVisible, steps, index, context, log, currentCritical, onGateEvent) {
            { exitWizard(current, steps, log, currentCritical, onGateEvent, context, warnVisible, index) }
        }
        val onBack = remember(submitting, index, onExitBack) {
            { goBack(submitting, onExitBack, index) }
        }
        // StepPane takes a 1-based position, so targetIndex 0 out of 4 steps shows as step 1 of 4.
        StepPane(
            group = perms,
            index = targetIndex + 1,
            total = steps.size,
            deniedForever = deniedHere,
            granted = groupStates,
            onPrimary = onPrimary,
            onSkip = onSkip,
            onBack = onBack,
        )
    }
}
