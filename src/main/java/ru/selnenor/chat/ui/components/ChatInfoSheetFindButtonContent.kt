/*
 * Fills the find button's row with either a small progress spinner or the localized find label,
 * both tinted with the theme's primary color, depending only on whether a member-candidate search
 * is running.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

// Content of the "find" button: a spinner while candidates are being searched, otherwise the label.
@Composable
internal fun RowScope.ChatInfoSheetFindButtonContent(
    isSearchingMemberCandidates: Boolean,
    colors: ChatUiColors
) {
    if (isSearchingMemberCandidates) {
        // A fixed 18 dp size and thin 2 dp stroke keep the spinner small inside the button row.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = colors.primary,
            strokeWidth = 2.dp
        )
    } else {
        Text(
            text = stringResource(R.string.chat_action_find),
            color = colors.primary
        )
    }
}
