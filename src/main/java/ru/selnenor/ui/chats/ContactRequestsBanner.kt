/*
 * Renders the pending requests as a card with two parts. The header row flips the caller-held
 * expanded flag, and the body lists one ContactRequestRow per request. The header count is
 * requests.size, so it reflects whatever list the caller passes, zero included. Rows here never
 * show a spinner, because isProcessing is passed as false. Each tap goes straight to
 * onRequestClick.
 */
package ru.selnenor.ui.chats

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import ru.selnenor.R
import ru.selnenor.chat.ui.theme.ChatListColors
import ru.selnenor.data.model.ContactRequestSummary
import ru.selnenor.ui.theme.Dimens
import ru.selnenor.ui.theme.LocalAppColors

/**
 * Collapsible card above the chat list with the pending contact requests. The header shows how
 * many there are and toggles [expanded]; when expanded, each request is a row that opens it.
 */
@Composable
internal fun ContactRequestsBanner(
    requests: List<ContactRequestSummary>,
    colors: ChatListColors,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onRequestClick: (ContactRequestSummary) -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Dimens.screenPadH, vertical = Dimens.space4),
        shape = RoundedCornerShape(Dimens.space12),
        color = colors.cardBg,
    ) {
        Column {
            // The whole header row is the toggle, not just the chevron; it reports the negated
            // current value, and the caller must store it for the card to expand or collapse.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onExpandedChange(!expanded) }
                    .padding(horizontal = Dimens.space16, vertical = Dimens.space12),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both header icons are decorative and carry no content description; the section
                // title and the count give the meaning.
                Icon(
                    imageVector = Icons.Default.PersonAdd,
                    contentDescription = null,
                    modifier = Modifier.size(Dimens.rowIconSize),
                    tint = colors.accent,
                )
                Spacer(Modifier.width(Dimens.space12))
                // weight(1f) lets the title take the free width, which pushes the count and
                // chevron to the end of the row.
                Text(
                    text = stringResource(R.string.chats_requests_section),
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // The count is the plain size of the list passed in, shown whether the card is
                // open or closed.
                Text(
                    text = requests.size.toString(),
                    color = colors.accent,
                    style = MaterialTheme.typography.labelLarge,
                )
                Spacer(Modifier.width(Dimens.space8))
                Icon(
                    imageVector = if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    contentDescription = null,
                    tint = colors.textSecondary,
                )
            }
            // AnimatedVisibility animates the rows in and out; once collapsed, they are removed
            // from composition.
            AnimatedVisibility(visible = expanded) {
                Column {
                    // The rows read AppColors from LocalAppColors instead of the ChatListColors
                    // given to the banner, because ContactRequestRow takes AppColors.
                    val appColors = LocalAppColors.current
                    // The rows follow list order in a plain Column with no keys or lazy layout, so
                    // every request is composed at once when the card is expanded.
                    requests.forEach { request ->
                        ContactRequestRow(
                            request = request,
                            isProcessing = false,
                            colors = appColors,
                            onClick = onRequestClick,
                        )
                    }
                }
            }
        }
    }
}
