/*
 * Emits the search field's content: a placeholder hint when nothing is typed, then the editable
 * input supplied by the caller through inner.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

@Composable
internal fun SearchFieldContent(query: String, colors: ChatUiColors, inner: @Composable () -> Unit) {
    // Подсказку показываем, пока запрос пуст; само поле рисуется поверх через `inner`.
    if (query.isEmpty()) {
        // The hint is hidden by any non-empty query, so a query of a single space already removes
        // it.
        Text(
            text = stringResource(R.string.chat_search_field_hint),
            color = colors.textSecondary,
            fontSize = 16.sp,
        )
    }
    // inner must run on every call, empty query or not, or the typed text itself would not be
    // drawn.
    inner()
}
