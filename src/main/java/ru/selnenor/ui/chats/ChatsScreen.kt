package ru.selnenor.ui.chats

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidedValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.selnenor.R
import ru.selnenor.ui.theme.AppColors

/**
 * Sheet body for starting a new conversation: a bold title and two actions, each passing its click
 * straight to the caller's callback.
 */
@Composable
private fun ColumnScope.NewMessageSheetContent(
    localeProviders: Array<ProvidedValue<*>>,
    colors: AppColors,
    onCreateGroup: () -> Unit,
    onFindUser: () -> Unit,
) {
    // Every stringResource call below reads the locals supplied here, so it must stay inside this
    // block. An empty array provides nothing, and the strings then resolve from the enclosing
    // composition.
    CompositionLocalProvider(*localeProviders) {
        Column(Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            Text(
                stringResource(R.string.chats_fab_new_message),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = colors.textPrimary,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            )
            Spacer(Modifier.height(4.dp))
            NewMessageAction(Icons.Default.GroupAdd, stringResource(R.string.chats_menu_create_group), onCreateGroup)
            NewMessageAction(Icons.Default.PersonSearch, stringResource(R.string.chats_compose_find_user), onFindUser)
        }
    }
}
