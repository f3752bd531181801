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
 * This is the label for the back button. It has the same shape as the exit label but uses the back
 * string and the primary color.
 */
internal class PermissionWizardBackButtonLabel(
    private val colors: AppColors,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C563@25118L46,563@25113L76:PermissionWizard.kt#29yffo")
        // The body is skipped when the caller reports no change and skipping is allowed. rowScope
        // is never read.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1623634794,
                    changed,
                    -1,
                    "ru.selnenor.ui.permissions.PermissionWizard.<anonymous>.<anonymous>.<anonymous> (PermissionWizard.kt:563)",
                )
            }
            // Primary color marks this as the ordinary choice next to the error-colored exit
            // label.
            Text(
                stringResource(R.string.perm_wizard_warn_back, composer, 0),
                null,
                colors.primary,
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
