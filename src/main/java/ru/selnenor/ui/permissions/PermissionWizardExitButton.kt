package ru.selnenor.ui.permissions

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The click handler is rebuilt only when one of its captures changes, so it never acts on
        // an old step list or critical flag.
        val onClick = remember(current, warnVisible, activity, currentCritical, onGateEvent, context, log, index, steps) {
            { confirmExit(current, activity, currentCritical, onGateEvent, context, log, steps, warnVisible, index) }
        }
        // The label holds only colors, so it survives rebuilds of the click handler.
        val label = remember(colors) { PermissionWizardExitButtonLabel(colors) }
        TextButton(onClick = onClick) { label(this) }
    }
}
