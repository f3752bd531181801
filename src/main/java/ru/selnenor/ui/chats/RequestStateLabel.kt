/*
 * Shows a contact request's state as a short label: the instance holds the request, an Android
 * context and the palette, and calling it as a composable emits one Text.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.selnenor.data.model.ContactRequestSummary

internal class RequestStateLabel(
    private val request: ContactRequestSummary,
    private val context: android.content.Context,
    private val colors: ru.selnenor.ui.theme.AppColors
) {
    @Composable
    operator fun invoke() {
        // The label string is resolved through the stored context that the caller passed in, not
        // through the composition.
        Text(
            text = request.state.toChatRequestStateLabel(context),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = colors.primary
        )
    }
}
