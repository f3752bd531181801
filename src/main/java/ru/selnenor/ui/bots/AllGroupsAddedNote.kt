/*
 * Emits a lazy list item showing the bots_added_all_groups string as a centered, hint-coloured, 14
 * sp message with 16 dp of space above and below.
 */
package ru.selnenor.ui.bots

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.selnenor.R
import ru.selnenor.ui.theme.AppColors

private class AllGroupsAddedNote(private val colors: AppColors) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            stringResource(R.string.bots_added_all_groups),
            Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp),
            fontSize = 14.sp,
            color = colors.textHint,
            textAlign = TextAlign.Center
        )
    }
}
