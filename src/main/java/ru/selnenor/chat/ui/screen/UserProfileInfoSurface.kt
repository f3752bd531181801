/*
 * Adds one lazy-list item that holds a rounded card of profile info rows. Each row shows an icon,
 * a value and a localized label, and tapping a row copies its value to the clipboard. Thin inset
 * dividers separate the rows, and 8 dp of space follows the card.
 */
package ru.selnenor.chat.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Each Triple holds the icon, the displayed value and a string resource id for the label. An empty
 * list still draws a card of 8 dp height from the column's vertical padding.
 */
private fun LazyListScope.UserProfileInfoSurface(
    rows: List<Triple<ImageVector, String, Int>>,
    chatUiColors: ChatUiColors,
    clipboard: ClipboardManager,
    dividerColor: Color,
) {
    item {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp),
            shape = RoundedCornerShape(14.dp),
            color = chatUiColors.cardBg,
        ) {
            Column(modifier = Modifier.padding(vertical = 4.dp)) {
                // Each click handler captures its own row's value, so a tap copies exactly that
                // row's text.
                rows.forEachIndexed { index, (icon, value, labelRes) ->
                    UserProfileInfoRow(
                        icon = icon,
                        value = value,
                        label = stringResource(labelRes),
                        colors = chatUiColors,
                        onClick = { clipboard.setText(AnnotatedString(value)) },
                    )
                    // Dividers go only between rows. For three rows, indices 0 and 1 get a divider
                    // and index 2 does not.
                    if (index != rows.lastIndex) {
                        // The 1 dp line starts 52 dp in from the card's left edge instead of
                        // spanning the full width.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .padding(start = 52.dp)
                                .height(1.dp)
                                .background(dividerColor)
                        )
                    }
                }
            }
        }
        // The spacer sits in the same item after the card, separating it from the next list entry.
        Spacer(Modifier.height(8.dp))
    }
}
