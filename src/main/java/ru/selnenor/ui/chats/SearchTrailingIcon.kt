package ru.selnenor.ui.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import ru.selnenor.R
import ru.selnenor.ui.theme.AppColors

/**
 * Clear button at the end of the chat search field. It is shown only while [query] holds text, and
 * a tap empties the field; the local room filter follows the same state.
 */
@Composable
internal fun SearchTrailingIcon(query: MutableState<String>, appColors: AppColors) {
    if (query.value.isEmpty()) return
    IconButton(onClick = { query.value = "" }) {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.action_clear),
            tint = appColors.textSecondary,
        )
    }
}
