package ru.selnenor.ui.permissions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import ru.selnenor.R
import ru.selnenor.ui.theme.AppColors

/**
 * This is the label for the exit button. It holds only colors, and the text comes from a string
 * resource.
 */
internal class PermissionWizardExitButtonLabel(
    private val colors: AppColors,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C558@24882L46,558@24877L74:PermissionWizard.kt#29yffo")
        // The body is skipped when the caller reports no change and skipping is allowed. rowScope
        // is never read.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1950413080,
                    changed,
                    -1,
                    "ru.selnenor.ui.permissions.PermissionWizard.<anonymous>.<anonymous>.<anonymous> (PermissionWizard.kt:558)",
                )
            }
            // The label is drawn in the error color so leaving stands apart from the back label,
            // which uses primary.
            Text(
                stringResource(R.string.perm_wizard_warn_exit, composer, 0),
                null,
                colors.error,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                0,
                0,
                131066,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
