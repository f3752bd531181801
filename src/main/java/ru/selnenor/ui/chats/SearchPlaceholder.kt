/*
 * Shows the search hint string in the hint colour while the chat search field is empty.
 */
package ru.selnenor.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.R
import ru.selnenor.ui.theme.AppColors

/** Placeholder of the empty chat search field. */
@Composable
internal fun SearchPlaceholder(appColors: AppColors) {
    Text(
        text = stringResource(R.string.chats_search_hint),
        color = appColors.textHint,
    )
}
