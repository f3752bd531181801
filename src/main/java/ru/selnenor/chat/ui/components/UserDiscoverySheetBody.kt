/*
 * Renders the scrollable body of the user-search sheet: a header with title, subtitle and close
 * button, a query field, an optional extras slot, a search button, an optional notice banner and
 * the list of result cards. Everything shown is read from the fixed constructor fields, mainly the
 * search state. User actions leave only through the callbacks. The class keeps no mutable state,
 * so updated search state reaches the screen only when the caller builds a new instance and
 * invokes it again inside composition.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.core.model.PublicUser
import ru.selnenor.chat.core.viewmodel.UserDiscoveryUiState
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.UserDiscoveryColors
import ru.selnenor.chat.ui.util.userSearchErrorText

/**
 * Общее содержимое листа «Найти пользователя».
 *
 * [state] — состояние поиска.
 * [colors] — цвета UI.
 * [onQueryChanged] — смена текста.
 * [searchExtras] — опциональный слот под полем поиска.
 * [onSearch] — поиск.
 * [onDismiss] — закрыть лист.
 * [subtitle] — подзаголовок.
 * [onUserClick] — клик по результату; `null` — карточка без обработчика нажатия.
 * [userCardFooter] — опциональный слот на карточке пользователя.
 */
class UserDiscoverySheetBody(
    private val state: UserDiscoveryUiState,
    private val colors: UserDiscoveryColors,
    private val onQueryChanged: (String) -> Unit,
    private val searchExtras: (@Composable ColumnScope.() -> Unit)?,
    private val onSearch: () -> Unit,
    private val onDismiss: () -> Unit,
    private val subtitle: String,
    private val onUserClick: ((PublicUser) -> Unit)?,
    private val userCardFooter: (@Composable ColumnScope.(user: PublicUser) -> Unit)?,
) {
    /**
     * As an `operator fun invoke`, a composable caller can write `body()` on an instance; the call
     * must run inside composition because it emits UI and uses `remember`.
     */
    @Composable
    operator fun invoke() {
        // The padding runs before `verticalScroll`, so the insets stay outside the scrolling area.
        // The bottom inset adds up to 8 + 24 = 32dp. Every direct child is separated by 14dp.
        Column(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp)
                .padding(bottom = 24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // `SpaceBetween` pushes the title column to the start and the close button to the end
            // of the row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column {
                    Text(
                        fontWeight = FontWeight.Bold,
                        text = stringResource(id = R.string.chat_discovery_title),
                        style = MaterialTheme.typography.titleLarge,
                        color = colors.textPrimary,
                    )
                    Text(
                        text = subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.textSecondary,
                    )
                }
                // The button only forwards the tap to `onDismiss`; the caller decides whether and
                // how the sheet closes.
                IconButton(
                    onClick = onDismiss,
                    content = {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = null,
                            tint = colors.textSecondary,
                        )
                    },
                )
            }
            // The field is controlled: it always shows `state.query`, so typed text appears only
            // after `onQueryChanged` leads to a new state with the updated query.
            OutlinedTextField(
                value = state.query,
                onValueChange = onQueryChanged,
                modifier = Modifier.fillMaxWidth(),
                placeholder = {
                    Text(text = stringResource(id = R.string.chat_discovery_hint))
                },
                prefix = {
                    Icon(
                        imageVector = Icons.Default.Search,
                        contentDescription = null,
                        tint = colors.textSecondary,
                    )
                },
                supportingText = {
                    val error = state.error
                    if (error != null) {
                        // The message is shown only when `error` is non-null. `isError` below uses
                        // the same null check, so the red border and the message always appear
                        // together.
                        Text(text = userSearchErrorText(error), color = colors.warning)
                    }
                },
                singleLine = true,
                isError = state.error != null,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = colors.textPrimary,
                    unfocusedTextColor = colors.textPrimary,
                    focusedBorderColor = colors.accent,
                    unfocusedBorderColor = colors.divider,
                    cursorColor = colors.accent,
                ),
            )
            // Extras run in this column's scope, so they sit between the field and the button with
            // the same 14dp spacing. When the slot is null, nothing is emitted.
            searchExtras?.invoke(this)
            // While `isSearching` is true, the button is disabled and its label switches to the
            // searching text, so `onSearch` cannot fire again until the state clears the flag.
            Button(
                onClick = onSearch,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isSearching,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.accent,
                ),
                content = {
                    Text(
                        text = stringResource(
                            id = if (state.isSearching) R.string.chat_discovery_searching else R.string.chat_discovery_search,
                        ),
                    )
                },
            )
            // The notice is copied to a local so that the null check smart-casts it for the
            // `noticeResId` access below.
            val notice = state.notice
            if (notice != null) {
                // `noticeIsError` chooses the warning or success colour. The banner fill is that
                // colour at 14% alpha, and the text below uses it at full strength.
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = if (state.noticeIsError) colors.warning.copy(alpha = 0.14f) else colors.success.copy(alpha = 0.14f),
                ) {
                    // The padding is asymmetric: 25dp start, 9dp top, 11dp end and no bottom.
                    Text(
                        modifier = Modifier.fillMaxWidth().padding(25.dp, 9.dp, 11.dp, 0.dp),
                        text = stringResource(id = notice.noticeResId),
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (state.noticeIsError) colors.warning else colors.success,
                    )
                }
            }
            // An empty result list renders nothing here, with no empty-state message.
            if (state.results.isNotEmpty()) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    for (user in state.results) {
                        // Only the card whose `userId` equals `openingUserId` is marked as
                        // opening. If no result matches, no card is marked.
                        val isOpening = state.openingUserId == user.userId
                        // A null `onUserClick` passes a null `onClick`, giving a card with no
                        // click handler.
                        val onClick = if (onUserClick == null) {
                            null
                        } else {
                            // The wrapper lambda is remembered against both the callback and the
                            // user. On recomposition with the same pair, the card receives the
                            // same lambda instance, and a new one is made only when either key
                            // changes.
                            remember(onUserClick, user) { { onUserClick(user) } }
                        }
                        UserDiscoveryCard(user, colors, isOpening, onClick, userCardFooter)
                    }
                }
            }
        }
    }
}
