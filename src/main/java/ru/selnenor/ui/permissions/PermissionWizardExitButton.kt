package ru.selnenor.ui.permissions

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ru.selnenor.MainActivity
import ru.selnenor.permissions.AppPermission
import ru.selnenor.platform.core.logging.LogCollector
import ru.selnenor.ui.theme.AppColors

/**
 * This is the content of the wizard's exit TextButton. A click runs confirmExit with the current
 * step's permissions, the gate callback and the wizard state.
 */
internal class PermissionWizardExitButton(
    private val current: List<AppPermission>,
    private val warnVisible: MutableState<Boolean>,
    private val activity: MainActivity,
    private val currentCritical: Boolean,
    private val onGateEvent: (String, Boolean, Boolean) -> Unit,
    private val context: Context,
    private val log: LogCollector,
    private val index: MutableIntState,
    private val steps: List<List<AppPermission>>,
    private val colors: AppColors,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C557@24832L17,557@24851L122,557@24811L162:PermissionWizard.kt#29yffo")
        // The body is skipped only when the caller reports no change and the composer allows
        // skipping. Otherwise the whole body runs again.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1963060693,
                    changed,
                    -1,
                    "ru.selnenor.ui.permissions.PermissionWizard.<anonymous>.<anonymous> (PermissionWizard.kt:557)",
                )
            }
            // The click handler is rebuilt only when one of its captures changes
            composer.startReplaceGroup(721454619)
            sourceInformation(composer, "CC(remember):PermissionWizard.kt#9igjgp")
            // `or` keeps every changed call running, so each slot is read on every pass. Any value
            // newly captured by confirmExit must be added here, or the click handler keeps the old
            // value.
            val invalid = composer.changedInstance(current) or composer.changed(warnVisible) or
                composer.changedInstance(activity) or composer.changed(currentCritical) or
                composer.changed(onGateEvent) or composer.changedInstance(context) or
                composer.changedInstance(log) or composer.changed(index) or
                composer.changedInstance(steps)
            var clickValue = composer.rememberedValue()
            if (invalid || clickValue == Composer.Empty) {
                val confirmExit: () -> Unit = {
                    `PermissionWizard$confirmExit`(
                        current,
                        activity,
                        currentCritical,
                        onGateEvent,
                        context,
                        log,
                        steps,
                        warnVisible,
                        index,
                    )
                }
                composer.updateRememberedValue(confirmExit)
                clickValue = confirmExit
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = clickValue as () -> Unit
            composer.endReplaceGroup()
            // The label lambda is remembered under its own key and holds only colors. This lets it
            // survive rebuilds of the click handler.
            TextButton(
                onClick,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                null,
                rememberComposableLambda(
                    -1950413080,
                    true,
                    PermissionWizardExitButtonLabel(colors),
                    composer,
                    54,
                ),
                composer,
                805306368,
                510,
            )
            // This is paired with the traceEventStart above and uses the same condition.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
