package ru.selnenor.ui.permissions

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ru.selnenor.MainActivity
import ru.selnenor.permissions.AppPermission
import ru.selnenor.platform.core.logging.LogCollector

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
) : Function4<AnimatedContentScope, Int, Composer, Int, Unit> {
    /**
     * Renders the pane for one AnimatedContent target index. During a transition this runs for
     * both the outgoing and the incoming index, so per-step state is gated on the live index
     * below.
     */
    override fun invoke(
        scope: AnimatedContentScope,
        targetIndex: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C:PermissionWizard.kt#29yffo")
        if (isTraceInProgress()) {
            traceEventStart(
                -775549740,
                changed,
                -1,
                "ru.selnenor.ui.permissions.PermissionWizard.<anonymous>.<anonymous> (PermissionWizard.kt:497)",
            )
        }
        // Any index past the last step gives null. For example, with 3 steps, target 3 shows
        // FinalPane.
        val perms = steps.getOrNull(targetIndex)
        if (perms == null) {
            // Past the last step: show the final pane
            composer.startReplaceGroup(887833410)
            sourceInformation(composer, "499@22402L150")
            FinalPane(submitting, errorMessage, onFinished, composer, 0)
            composer.endReplaceGroup()
        } else {
            // The two branches use distinct group keys, so switching between FinalPane and a step
            // pane replaces the group's slots instead of reusing them.
            composer.startReplaceGroup(888029826)
            sourceInformation(composer, "511@22931L20,512@22982L16,513@23029L12,505@22590L470")
            // This is one-based for display, so target 0 of 3 steps is shown as step 1 of 3.
            val stepIdx = targetIndex + 1
            val totalSteps = steps.size
            // Denial and per-member grant states belong only to the live step. The pane animating
            // out gets false and an empty list, so it never shows another step's results.
            val deniedHere = permanentlyDenied && targetIndex == `PermissionWizard$lambda$8`(index)
            val groupStates =
                if (targetIndex == `PermissionWizard$lambda$8`(index)) memberGranted else emptyList()

            // Each callback is remembered and rebuilt only when one of its captures changes
            composer.startReplaceGroup(721393790)
            sourceInformation(composer, "CC(remember):PermissionWizard.kt#9igjgp")
            // Non-short-circuit `or` is required here. Each changed call reads and stores its own
            // slot, so every one must run on every pass to keep the slots aligned.
            val invalidRequest = composer.changedInstance(current) or composer.changedInstance(log) or
                composer.changed(permanentlyDenied) or composer.changedInstance(activity) or
                composer.changedInstance(context) or composer.changed(runtimeAsked) or
                composer.changedInstance(launcher)
            var requestValue = composer.rememberedValue()
            // Composer.Empty means nothing has been remembered in this slot yet, which happens on
            // first composition.
            if (invalidRequest || requestValue == Composer.Empty) {
                val requestCurrent: () -> Unit = {
                    `PermissionWizard$requestCurrent`(
                        current,
                        log,
                        permanentlyDenied,
                        activity,
                        launcher,
                        context,
                        runtimeAsked,
                    )
                }
                composer.updateRememberedValue(requestCurrent)
                requestValue = requestCurrent
            }
            @Suppress("UNCHECKED_CAST")
            val requestCurrent = requestValue as () -> Unit
            composer.endReplaceGroup()

            composer.startReplaceGroup(721395418)
            sourceInformation(composer, "CC(remember):PermissionWizard.kt#9igjgp")
            // Every value that exitWizard captures must appear in this check. Otherwise the
            // remembered handler keeps acting on an old step list or critical flag.
            val invalidExit = composer.changedInstance(current) or composer.changed(warnVisible) or
                composer.changedInstance(steps) or composer.changed(index) or
                composer.changedInstance(context) or composer.changedInstance(log) or
                composer.changed(currentCritical) or composer.changed(onGateEvent)
            var exitValue = composer.rememberedValue()
            if (invalidExit || exitValue == Composer.Empty) {
                val exitWizard: () -> Unit = {
                    `PermissionWizard$exitWizard`(
                        current,
                        steps,
                        log,
                        currentCritical,
                        onGateEvent,
                        context,
                        warnVisible,
                        index,
                    )
                }
                composer.updateRememberedValue(exitWizard)
                exitValue = exitWizard
            }
            @Suppress("UNCHECKED_CAST")
            val stepOnBack = exitValue as () -> Unit
            composer.endReplaceGroup()

            composer.startReplaceGroup(721396918)
            sourceInformation(composer, "CC(remember):PermissionWizard.kt#9igjgp")
            // goBack captures only these three values, so only they invalidate it.
            val invalidBack = composer.changed(submitting) or composer.changed(index) or
                composer.changed(onExitBack)
            var backValue = composer.rememberedValue()
            if (invalidBack || backValue == Composer.Empty) {
                val goBack: () -> Unit = {
                    `PermissionWizard$goBack`(submitting, onExitBack, index)
                }
                composer.updateRememberedValue(goBack)
                backValue = goBack
            }
            @Suppress("UNCHECKED_CAST")
            val exitBack = backValue as () -> Unit
            composer.endReplaceGroup()

            StepPane(
                perms,
                stepIdx,
                totalSteps,
                deniedHere,
                groupStates,
                requestCurrent,
                stepOnBack,
                exitBack,
                composer,
                0,
            )
            composer.endReplaceGroup()
        }
        // This mirrors the start check so a traced start gets its matching end.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
