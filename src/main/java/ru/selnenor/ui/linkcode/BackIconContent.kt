package ru.selnenor.ui.linkcode

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import ru.selnenor.R
import ru.selnenor.ui.theme.AppColors

/**
 * Icon for the top-bar back button. Clicks are handled by the IconButton in BackButtonContent, not
 * here.
 */
internal class BackIconContent(
    private val colors: AppColors
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C140@5456L36,140@5405L115:LinkCodeScreen.kt#51ph4h")
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-1254560777, changed, -1, "ru.selnenor.ui.linkcode.LinkCodeScreen.<anonymous>.<anonymous>.<anonymous> (LinkCodeScreen.kt:140)")
        }
        // Unlike the refresh icon, this icon has no text beside it, so it carries the back-action
        // label for accessibility services.
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = stringResource(R.string.action_back),
            tint = colors.textPrimary
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
