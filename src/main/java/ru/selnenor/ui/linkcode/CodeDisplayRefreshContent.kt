package ru.selnenor.ui.linkcode

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.R
import ru.selnenor.ui.theme.AppColors

/** Содержимое кнопки генерации нового кода: иконка обновления и подпись. */
internal class CodeDisplayRefreshContent(
    private val colors: AppColors
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C500@17648L81,501@17746L28,503@17817L46,502@17791L226:LinkCodeScreen.kt#51ph4h")
        // Skip only when recomposition is not forced and the composer allows skipping; the icon
        // and label from the previous pass stay as they were.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Trace start and end sit behind the same check, so the begin and end events pair up while
        // tracing is on.
        if (isTraceInProgress()) {
            traceEventStart(663674200, changed, -1, "ru.selnenor.ui.linkcode.CodeDisplayPhase.<anonymous>.<anonymous> (LinkCodeScreen.kt:500)")
        }
        // The text label beside it carries the meaning, so this icon has no content description.
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = null,
            tint = colors.textPrimary
        )
        // An 8 dp gap between the icon and the label inside the row.
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = stringResource(R.string.linkcode_generate_new),
            color = colors.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
