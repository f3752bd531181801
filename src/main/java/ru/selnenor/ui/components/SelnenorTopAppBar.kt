/*
 * Draws a fixed-height header row with a divider that can be turned off. The title column takes
 * weight(1f), so it absorbs the free width and pushes the share button and the caller's actions to
 * the trailing edge. The start of the row changes with onBack: a back button plus a gap, or a
 * plain inset. Either way the title ends up roughly aligned across screens.
 */
package ru.selnenor.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import ru.selnenor.R
import ru.selnenor.ui.theme.Dimens
import ru.selnenor.ui.theme.LocalAppColors

/**
 * The app's screen header: a back arrow when [onBack] is given, the [title] with an optional small
 * [eyebrow] line under it, a share button when [canShare], then the screen's own [actions].
 */
@Composable
fun SelnenorTopAppBar(
    title: String,
    modifier: Modifier = Modifier,
    eyebrow: String? = null,
    onBack: (() -> Unit)? = null,
    onShareClick: () -> Unit = {},
    canShare: Boolean = false,
    showDivider: Boolean = false,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val colors = LocalAppColors.current
    Column(modifier = modifier.fillMaxWidth()) {
        // Row padding is applied before the height, so appBarPadH insets the contents on both
        // sides while the row keeps its full appBarHeight.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(Dimens.appBarHeight)
                .padding(horizontal = Dimens.appBarPadH),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (onBack != null) {
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = stringResource(R.string.action_back),
                        tint = colors.textPrimary,
                    )
                }
                Spacer(Modifier.width(Dimens.appBarTitleGap))
            } else {
                // Without a back button, the horizontal padding already gives appBarPadH, so the
                // spacer only adds the rest. If appBarTitleInset is 16 and appBarPadH is 4, a 12
                // spacer puts the title 16 from the edge.
                Spacer(Modifier.width(Dimens.appBarTitleInset - Dimens.appBarPadH))
            }
            Column(modifier = Modifier.weight(1f)) {
                // A single line with an ellipsis, so a long chat or contact name cannot push the
                // actions off screen.
                Text(
                    text = title,
                    color = colors.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (eyebrow != null) {
                    // The eyebrow is limited to one line without an ellipsis, so longer text is
                    // simply cut off.
                    Text(text = eyebrow, color = colors.textSecondary, fontSize = 13.sp, maxLines = 1)
                }
            }
            // The share button has no content description.
            if (canShare) {
                IconButton(onClick = onShareClick) {
                    Icon(imageVector = Icons.Filled.Share, contentDescription = null, tint = colors.textPrimary)
                }
            }
            // Actions come last in the row, after the share button, and are laid out in the
            // caller's RowScope.
            actions()
        }
        // The divider runs under the whole header at full width, outside the padded row.
        if (showDivider) {
            HorizontalDivider(color = colors.divider)
        }
    }
}
