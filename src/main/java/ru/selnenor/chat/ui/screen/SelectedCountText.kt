/*
 * Shows how many rooms are selected in the forward picker as a bold number in the send accent
 * color.
 */
package ru.selnenor.chat.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.core.viewmodel.ForwardPickerUiState
import ru.selnenor.chat.ui.theme.ForwardPickerColors

@Composable
internal fun SelectedCountText(state: ForwardPickerUiState, colors: ForwardPickerColors) {
    Text(
        text = state.selectedRoomIds.size.toString(),
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = colors.sendAccent,
        fontWeight = FontWeight.Bold,
    )
}
