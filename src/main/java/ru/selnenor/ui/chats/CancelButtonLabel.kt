package ru.selnenor.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.R

internal class CancelButtonLabel(
    private val isProcessing: Boolean
) {
    // Content of the outlined cancel button; the scope is the button's row.
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.layout.RowScope) {
        // While isProcessing is true, a literal "..." replaces the localized cancel label.
        Text(if (isProcessing) "..." else stringResource(R.string.chats_request_cancel))
    }
}
