/*
 * Shows the family section header in the group-creation list by passing the family section string
 * to the shared participant section header.
 */
package ru.selnenor.chat.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.CreateGroupColors

@Composable
internal fun LazyItemScope.FamilySectionHeader(colors: CreateGroupColors) {
    ParticipantSectionHeader(colors, stringResource(R.string.chat_create_group_section_family))
}
