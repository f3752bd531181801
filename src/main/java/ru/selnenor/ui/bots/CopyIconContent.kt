package ru.selnenor.ui.bots

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.selnenor.R
import ru.selnenor.ui.theme.AppColors

/**
 * Copy icon of the bot token row, a fixed 18dp in the accent gradient's first colour. The
 * surrounding IconButton does the copying; the description names the action for screen readers.
 */
internal class CopyIconContent(private val colors: AppColors) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Icon(
            Icons.Default.ContentCopy,
            contentDescription = stringResource(R.string.bots_copy_token_cd),
            modifier           = Modifier.size(18.dp),
            tint               = colors.gradientStart,
        )
    }
}
