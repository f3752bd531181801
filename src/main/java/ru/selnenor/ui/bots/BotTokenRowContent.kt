/*
 * Renders one row with a shortened bot token in monospace hint text and a copy button beside it.
 * Pressing the button puts the full token on the clipboard and shows a short toast built from the
 * given context. The text takes all remaining width through its weight, which keeps the 32 dp
 * button at the row's end.
 */
package ru.selnenor.ui.bots

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.R
import ru.selnenor.chat.core.model.BotInfo
import ru.selnenor.ui.theme.AppColors

internal class BotTokenRowContent(
    private val bot: BotInfo,
    private val colors: AppColors,
    private val clipboardManager: ClipboardManager,
    private val context: Context,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The ellipsis is always appended: a 46-character token shows its first 20 characters plus
        // "...", and a 10-character token shows all 10 followed by "...".
        Row(
            modifier              = Modifier.padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment     = Alignment.CenterVertically,
        ) {
            // Only the first 20 characters of the token are shown
            Text(
                text       = bot.token.take(20) + "...",
                color      = colors.textHint,
                fontSize   = 12.sp,
                fontFamily = FontFamily.Monospace,
                modifier   = Modifier.weight(1f),
            )
            // The click lambda is remembered with the clipboard manager, bot and context as keys,
            // so it is rebuilt only when one of them changes.
            IconButton(
                onClick = remember(clipboardManager, bot, context) {
                    {
                        // The whole token is copied, not the truncated text on screen.
                        clipboardManager.setText(AnnotatedString(bot.token))
                        Toast.makeText(
                            context,
                            context.getString(R.string.bots_token_copied),
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                },
                modifier = Modifier.size(32.dp),
                content  = { CopyIconContent(colors)() },
            )
        }
    }
}
