/*
 * Shows the blocked-users settings screen, drawn entirely from the state that
 * BlockedUsersViewModel exposes through uiState. Every tap or keystroke calls a view model method
 * (openPicker, load, unblock, pick, setPickerQuery, dismissPicker, consumeActionError), and the
 * screen redraws when new state arrives, so it keeps no state of its own. Below the header and the
 * "add" row, the body shows exactly one of four views: a loading spinner, a load-failure message
 * with retry, an empty-list text, or the list itself. Two overlays sit outside the column: an
 * error dialog while actionFailed is set and a user picker sheet while pickerOpen is set.
 */
package ru.selnenor.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import ru.selnenor.R
import ru.selnenor.chat.ui.components.RoomAvatar
import ru.selnenor.chat.ui.util.localePopupProviders
import ru.selnenor.data.api.BlockedUserEntry
import ru.selnenor.ui.components.SettingsDivider
import ru.selnenor.ui.components.SelnenorTopAppBar
import ru.selnenor.ui.theme.LocalAppColors

@Composable
fun BlockedUsersScreen(
    onBack: () -> Unit,
    model: BlockedUsersViewModel = hiltViewModel(),
) {
    val colors = LocalAppColors.current
    // collectAsState makes this composable recompose each time the view model emits a new state
    // object.
    val state by model.uiState.collectAsState()
    // These providers are read here, in the screen's own composition, so the same values can be
    // provided again inside the dialog and sheet contents below.
    val localeProviders = localePopupProviders()
    Column(
        modifier = Modifier.fillMaxSize().navigationBarsPadding()
    ) {
        SelnenorTopAppBar(
            title = stringResource(R.string.blocked_users_title),
            onBack = onBack,
        )
        // Because clickable comes before padding in the modifier chain, the padded area is also
        // part of the touch target, so a tap anywhere on the row opens the picker.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { model.openPicker() }
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Default.Block,
                contentDescription = null,
                tint = colors.primary,
                modifier = Modifier.size(22.dp),
            )
            Spacer(Modifier.width(12.dp))
            Text(
                stringResource(R.string.blocked_users_add),
                color = colors.primary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        SettingsDivider()
        // The branch order sets priority: isLoading wins even if loadFailed is also set, and the
        // empty text appears only when the state is neither loading nor failed.
        when {
            state.isLoading -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = colors.primary)
                }
            }
            state.loadFailed -> {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        stringResource(R.string.blocked_users_load_failed),
                        color = colors.textSecondary,
                        fontSize = 14.sp,
                    )
                    // Retry simply calls load again, and the outcome comes back through state like
                    // the first attempt.
                    TextButton(onClick = { model.load() }) {
                        Text(stringResource(R.string.action_retry), color = colors.primary)
                    }
                }
            }
            state.blocked.isEmpty() -> {
                Text(
                    stringResource(R.string.blocked_users_empty),
                    color = colors.textSecondary,
                    fontSize = 14.sp,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 24.dp),
                )
            }
            else -> {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // userId is the item key, so rows keep their identity when an entry disappears
                    // after unblocking; userIds must be unique in the list, since LazyColumn
                    // rejects duplicate keys.
                    items(state.blocked, key = { it.userId }) { entry ->
                        BlockedUserRow(entry = entry, onUnblock = { model.unblock(entry.userId) })
                    }
                }
            }
        }
    }
    // The dialog stays on screen for as long as state.actionFailed is true; both dismissing it and
    // pressing Close go to consumeActionError.
    if (state.actionFailed) {
        AlertDialog(
            onDismissRequest = { model.consumeActionError() },
            confirmButton = {
                CompositionLocalProvider(*localeProviders) {
                    TextButton(onClick = { model.consumeActionError() }) {
                        Text(stringResource(R.string.action_close), color = colors.primary)
                    }
                }
            },
            text = {
                CompositionLocalProvider(*localeProviders) {
                    Text(
                        stringResource(R.string.blocked_users_action_failed),
                        color = colors.textPrimary,
                    )
                }
            },
            containerColor = colors.dialogBg,
        )
    }
    // The sheet's visibility follows state.pickerOpen; swiping or tapping outside calls
    // dismissPicker rather than hiding the sheet locally.
    if (state.pickerOpen) {
        ModalBottomSheet(
            onDismissRequest = { model.dismissPicker() },
            containerColor = colors.surfaceVariant,
        ) {
            CompositionLocalProvider(*localeProviders) {
                Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                    Text(
                        stringResource(R.string.blocked_users_pick_title),
                        color = colors.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The field is controlled: its text always comes from state.pickerQuery, so
                    // each keystroke goes through setPickerQuery and shows up only once the
                    // updated state is emitted.
                    androidx.compose.material3.OutlinedTextField(
                        value = state.pickerQuery,
                        onValueChange = { model.setPickerQuery(it) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    )
                    // The spinner is drawn above the current results without clearing them, so
                    // earlier matches stay visible while a new search runs.
                    if (state.pickerIsSearching) {
                        CircularProgressIndicator(
                            modifier = Modifier.padding(12.dp).align(Alignment.CenterHorizontally),
                            color = colors.primary,
                            strokeWidth = 2.dp,
                        )
                    }
                    LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
                        // Items are indexed, and both the key and the row read from
                        // state.pickerResults, so the key for index i is always the userId of the
                        // user drawn at i.
                        items(state.pickerResults.size, key = { state.pickerResults[it].userId }) { i ->
                            val user = state.pickerResults[i]
                            Column(
                                modifier = Modifier.fillMaxWidth()
                                    .clickable { model.pick(user.userId) }
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                            ) {
                                // A null displayName falls back to the userId; a blank but
                                // non-null displayName is shown as is.
                                Text(
                                    user.displayName ?: user.userId,
                                    color = colors.textPrimary,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Medium,
                                )
                                // The id line appears only for a non-blank userId; for a user with
                                // a null displayName, the id therefore appears on both lines.
                                if (!user.userId.isNullOrBlank()) {
                                    Text(user.userId, color = colors.textSecondary, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun BlockedUserRow(entry: BlockedUserEntry, onUnblock: () -> Unit) {
    val colors = LocalAppColors.current
    // The title falls back in order: a non-blank displayName, then the username with "@" added,
    // then a generic string resource; for example, displayName "" with username "kate" gives
    // "@kate".
    val name = entry.displayName?.takeIf { it.isNotBlank() }
        ?: entry.username?.takeIf { it.isNotBlank() }?.let { "@$it" }
        ?: stringResource(R.string.blocked_users_user_fallback)
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RoomAvatar(
            fallbackTitle = name,
            avatarUrl = entry.avatarUrl?.ifBlank { null },
            isGroup = false,
            size = 44.dp,
            color1 = colors.gradientStart.copy(alpha = 0.7f),
            color2 = colors.gradientEnd.copy(alpha = 0.7f),
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left over, which pins the unblock button
        // to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(name, color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            // The handle line depends only on username, so when the title itself came from the
            // username, "@name" appears twice.
            if (!entry.username.isNullOrBlank()) {
                Text("@${entry.username}", color = colors.textSecondary, fontSize = 13.sp)
            }
        }
        // onUnblock already carries this entry's userId, because the caller captures it when it
        // builds the row.
        TextButton(onClick = onUnblock) {
            Text(stringResource(R.string.blocked_users_unblock), color = colors.primary, fontSize = 14.sp)
        }
    }
}
