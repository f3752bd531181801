package ru.selnenor.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.R

internal class ApproveButtonLabel(
    private val isProcessing: Boolean
) {
    // Content of the approve button; the scope is the button's row.
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.layout.RowScope) {
        // While isProcessing is true, a literal "..." replaces the localized approve label.
        Text(if (isProcessing) "..." else stringResource(R.string.chats_request_approve))
    }
}
