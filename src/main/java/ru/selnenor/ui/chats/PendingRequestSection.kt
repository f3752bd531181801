/*
 * Draws a section header followed by one ContactRequestRow for each pending request, in list
 * order. The header carries the count, so three requests read as the section label followed by " ·
 * 3". Each row gets the shared app colours and the same click callback. Only the row whose
 * requestId equals processingRequestId is marked as processing.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import ru.selnenor.R
import ru.selnenor.data.model.ContactRequestSummary
import ru.selnenor.ui.theme.Dimens
import ru.selnenor.ui.theme.LocalAppColors

/**
 * A titled list of pending contact requests. The request whose id is [processingRequestId] shows a
 * spinner and cannot be tapped until the view model is done with it.
 */
@Composable
internal fun PendingRequestSection(
    requests: List<ContactRequestSummary>,
    processingRequestId: String?,
    onRequestClick: (ContactRequestSummary) -> Unit,
) {
    val colors = LocalAppColors.current
    Column(modifier = Modifier.fillMaxWidth()) {
        // The count is requests.size, so an empty list still draws a header ending in " · 0".
        // Callers that do not want that must skip the section.
        Text(
            text = stringResource(R.string.chats_requests_section) + " · " + requests.size,
            color = colors.textSecondary,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(
                start = Dimens.screenPadH,
                end = Dimens.screenPadH,
                top = Dimens.sectionHeaderPadTop,
                bottom = Dimens.sectionHeaderPadBottom,
            ),
        )
        // Rows are emitted directly in this Column, not in a lazy list, so the whole list is
        // composed at once.
        requests.forEach { request ->
            ContactRequestRow(
                request = request,
                isProcessing = request.requestId == processingRequestId,
                colors = colors,
                onClick = onRequestClick,
            )
        }
    }
}
