/*
 * Decorates the caption field with a hint shown only while the caption is empty. The hint uses the
 * hint colour and the same 15 sp size as the typed text.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

/** Оформление поля подписи: подсказка, пока подпись пуста, затем само поле. */
internal class AttachmentCaptionPlaceholder(
    private val caption: String,
    private val colors: ChatUiColors,
) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        if (caption.isEmpty()) {
            Text(
                text = stringResource(R.string.chat_composer_caption_hint),
                color = colors.textHint,
                fontSize = 15.sp,
            )
        }
        // inner is called whether or not the hint shows, so the editable text and cursor are
        // always present. Leaving it out would stop the field from taking input.
        inner()
    }
}
