/*
 * Draws the empty-search result: a large crossed-out search icon over one centred line of text.
 * Both are placed in a full-width column with generous padding, so they sit in the middle of the
 * results area. The icon uses the hint colour and the text the secondary colour, from the
 * AppColors passed in rather than read from the theme local.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.selnenor.R
import ru.selnenor.ui.theme.AppColors
import ru.selnenor.ui.theme.Dimens

/** Shown under the results when neither local chats nor people match the query. */
@Composable
internal fun SearchEmptyState(appColors: AppColors) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Dimens.space32, vertical = Dimens.space32),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Decorative, so there is no content description; the text below carries the meaning.
        Icon(
            imageVector = Icons.Default.SearchOff,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = appColors.textHint,
        )
        Spacer(Modifier.height(Dimens.space12))
        // TextAlign.Center keeps a long translation centred when it wraps to more lines.
        Text(
            text = stringResource(R.string.chats_search_nothing),
            color = appColors.textSecondary,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )
    }
}
