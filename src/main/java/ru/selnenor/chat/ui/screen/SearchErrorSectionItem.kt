/*
 * Draws a full-width rounded card that shows the search error text, or a no-users-found message
 * when there is no error.
 */
package ru.selnenor.chat.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.selnenor.chat.core.viewmodel.CreateGroupUiState
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.CreateGroupColors
import ru.selnenor.chat.ui.util.userSearchErrorText

@Composable
internal fun LazyItemScope.SearchErrorSectionItem(
    state: CreateGroupUiState,
    colors: CreateGroupColors,
) {
    // Reading the error once means the text and the colour below both check the same value.
    val searchError = state.searchError
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = colors.cardBg,
    ) {
        // A non-null error is turned into text by userSearchErrorText and drawn in the error
        // colour; a null error falls back to the no-users string in the secondary text colour.
        Text(
            text = searchError?.let { err -> userSearchErrorText(err) }
                ?: stringResource(R.string.chat_no_users_found),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            color = if (searchError != null) colors.error else colors.textSecondary,
            fontSize = 13.sp,
        )
    }
}
