/*
 * Fills whatever space its parent leaves and centres a title, an optional subtitle and an optional
 * action in a column. The approvals screen uses it for both its empty state and its load-failure
 * state. Each spacer is added only together with the element it separates, so a missing subtitle
 * or action leaves no stray gap. With subtitle = null and a retry button, for example, only the
 * title, one space12 gap and the button are laid out.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import ru.selnenor.ui.theme.Dimens
import ru.selnenor.ui.theme.LocalAppColors

/** Centered title, optional subtitle and optional action for the empty and error states. */
@Composable
internal fun GuardianMessage(
    title: String,
    subtitle: String?,
    action: (@Composable () -> Unit)?,
) {
    val colors = LocalAppColors.current
    // fillMaxSize plus Arrangement.Center is what puts the message in the middle of the area under
    // the app bar, not at its top.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(Dimens.space32),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = colors.textPrimary,
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        if (subtitle != null) {
            Spacer(Modifier.height(Dimens.space8))
            Text(
                text = subtitle,
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        if (action != null) {
            Spacer(Modifier.height(Dimens.space12))
            action()
        }
    }
}
