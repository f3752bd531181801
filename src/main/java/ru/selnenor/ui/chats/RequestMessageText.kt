/*
 * Draws a contact request's message text: each instance captures one request and the app palette,
 * and calling it as a composable emits a single Text built from them.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.selnenor.data.model.ContactRequestSummary

internal class RequestMessageText(
    private val request: ContactRequestSummary,
    private val colors: ru.selnenor.ui.theme.AppColors
) {
    @Composable
    operator fun invoke() {
        // The style is read from the current Material theme at composition, so the text follows
        // theme changes while the color comes from the palette.
        Text(
            text = request.requestMessage,
            modifier = Modifier.padding(14.dp),
            color = colors.textPrimary,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
