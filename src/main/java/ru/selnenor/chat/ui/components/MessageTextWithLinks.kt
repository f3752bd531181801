/*
 * Renders message text in which a tap on a character carrying a "chat_url" string annotation opens
 * that URL. Any other tap calls onClick, and a long press calls onLongClick. Text writes each new
 * layout into shared state, and the tap handler reads that layout to map the pointer position to a
 * character.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle

@Composable
fun MessageTextWithLinks(
    text: AnnotatedString,
    style: TextStyle,
    modifier: Modifier = Modifier,
    linksEnabled: Boolean = true,
    onClick: () -> Unit = {},
    onLongClick: () -> Unit = {}
) {
    val uriHandler = LocalUriHandler.current
    // Stays null until the first layout arrives, so an early tap finds no URL and falls through to
    // onClick.
    val textLayout = remember { mutableStateOf<TextLayoutResult?>(null) }
    // The keys rebuild the lambda when captured values change, so the handler never uses a stale
    // callback or text.
    val gestureScope: suspend PointerInputScope.() -> Unit =
        remember(text, linksEnabled, uriHandler, onClick, onLongClick) {
            {
                detectTapGestures(
                    onTap = { offset ->
                        // A tap on a link opens it; any other tap counts as a plain click.
                        val clickedUrl = if (linksEnabled) {
                            textLayout.value?.let { layout ->
                                urlAt(layout, text, offset)
                            }
                        } else {
                            null
                        }
                        if (clickedUrl != null) {
                            uriHandler.openUri(clickedUrl)
                        } else {
                            onClick()
                        }
                    },
                    onLongPress = { onLongClick() }
                )
            }
        }

    Text(
        text = text,
        style = style,
        modifier = modifier.pointerInput(text, linksEnabled, gestureScope),
        onTextLayout = { textLayout.value = it }
    )
}

private fun urlAt(
    layout: TextLayoutResult,
    text: AnnotatedString,
    offset: Offset
): String? {
    if (text.isEmpty()) return null
    // The clamp keeps the index in range, so with a text of length 10 a returned 10 becomes 9.
    val charOffset = layout.getOffsetForPosition(offset).coerceIn(0, text.length - 1)
    val box = layout.getBoundingBox(charOffset)
    // A tap in blank space past a line's end still maps to the nearest character, so this rejects
    // it.
    if (!box.contains(offset)) return null
    // The empty range charOffset..charOffset matches annotations covering that character, and the
    // first one wins.
    return text.getStringAnnotations("chat_url", charOffset, charOffset).firstOrNull()?.item
}
