/*
 * Emits a lazy list item showing the bots_already_in_groups string as a 12 sp hint-coloured
 * caption. It has 8 dp of space above and 4 dp below, and is left at its natural width.
 */
package ru.selnenor.ui.bots

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.selnenor.R
import ru.selnenor.ui.theme.AppColors

private class AlreadyInGroupsNote(private val colors: AppColors) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            stringResource(R.string.bots_already_in_groups),
            Modifier.padding(top = 8.dp, bottom = 4.dp),
            fontSize = 12.sp,
            color = colors.textHint
        )
    }
}
