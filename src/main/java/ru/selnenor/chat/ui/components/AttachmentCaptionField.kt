/*
 * Renders a full-width caption field, at least 48 dp tall, with no built-in decoration. It is
 * controlled: the text shown is always the caption passed in, and edits go only to
 * onCaptionChange, so the caller must pass the new value back through a new instance.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.selnenor.chat.ui.theme.ChatUiColors

/** Поле подписи к вложениям. */
internal class AttachmentCaptionField(
    private val caption: String,
    private val onCaptionChange: (String) -> Unit,
    private val colors: ChatUiColors,
) {
    @Composable
    operator fun invoke() {
        // The padding wraps the whole field, so it applies around both the hint and the typed
        // text. decorationBox passes the inner field to AttachmentCaptionPlaceholder, which adds
        // the hint while caption is empty.
        BasicTextField(
            value = caption,
            onValueChange = onCaptionChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            textStyle = TextStyle(
                color = colors.textPrimary,
                fontSize = 15.sp,
            ),
            decorationBox = { inner ->
                AttachmentCaptionPlaceholder(caption = caption, colors = colors)(inner)
            },
        )
    }
}
