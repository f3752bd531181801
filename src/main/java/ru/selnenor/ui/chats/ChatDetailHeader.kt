/*
 * Draws a 52 dp header row for the chat detail screen: a back arrow button that calls the view
 * model's hideMembers, followed by the chat title taken from the shared UI state. The class
 * implements a composable function type, so an instance can be passed wherever a composable lambda
 * slot is expected and rendered by invoking it.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.selnenor.R
import ru.selnenor.chat.core.viewmodel.BaseChatDetailUiState
import ru.selnenor.ui.theme.AppColors

internal class ChatDetailHeader(
    private val viewModel: ChatDetailViewModel,
    private val colors: AppColors,
    private val uiState: State<BaseChatDetailUiState>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            Modifier.fillMaxWidth().height(52.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The click goes straight to hideMembers through a bound method reference, and the
            // icon's spoken description comes from the action_back string resource.
            IconButton(onClick = viewModel::hideMembers) {
                Icon(
                    Icons.Default.ArrowBack,
                    contentDescription = stringResource(R.string.action_back),
                    tint = colors.textPrimary
                )
            }
            // Reading uiState.value during composition subscribes this header to the state, so the
            // title redraws whenever chatTitle changes; titles too long for the row are cut to one
            // line with an ellipsis.
            Text(
                uiState.value.chatTitle,
                Modifier.padding(start = 4.dp),
                color = colors.textPrimary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
