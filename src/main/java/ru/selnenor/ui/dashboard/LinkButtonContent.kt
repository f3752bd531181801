/*
 * Fills a row with a link icon, an 8 dp gap, then the bold dashboard_link_device string, with icon
 * and text both drawn in colors.textPrimary.
 */
package ru.selnenor.ui.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.selnenor.R
import ru.selnenor.ui.theme.AppColors

internal class LinkButtonContent(
    private val colors: AppColors,
) {
    /**
     * The RowScope receiver means this can only be called inside a row content block, which places
     * the three children side by side.
     */
    @Composable
    operator fun RowScope.invoke() {
        // With a null content description, accessibility services skip the icon and use the text
        // label instead.
        Icon(
            imageVector = Icons.Default.Link,
            contentDescription = null,
            tint = colors.textPrimary,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            stringResource(R.string.dashboard_link_device),
            color = colors.textPrimary,
            fontWeight = FontWeight.Bold,
        )
    }
}
