/*
 * Builds the bottom chat input panel: a content area sits above a 44dp tab bar, and the two share
 * one remembered selected-tab state. Tapping a chip in the bar changes that state, and the content
 * area then shows the matching picker. The GIF tab and its content appear only when all three GIF
 * callbacks are supplied, and the sticker tab only when onStickerPicked is supplied. The emoji tab
 * is always available. It hosts the AndroidX EmojiPickerView through AndroidView and picks a light
 * or dark Material theme from the surface colour's luminance.
 */
package ru.selnenor.chat.ui.components

import android.view.ContextThemeWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Gif
import androidx.compose.material.icons.filled.StickyNote2
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.emoji2.emojipicker.EmojiPickerView
import androidx.emoji2.emojipicker.EmojiViewItem
import ru.selnenor.chat.core.model.GifItem
import ru.selnenor.chat.core.model.GifPage
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * The panel keeps a fixed total height. Each optional callback group decides whether its tab
 * exists at all, so callers enable GIFs or stickers only by passing non-null lambdas.
 */
@Composable
fun ChatInputPanel(
    height: Dp,
    colors: ChatUiColors,
    onEmojiPicked: (String) -> Unit,
    onBackspace: () -> Unit,
    modifier: Modifier = Modifier,
    searchGifs: (suspend (String, Int) -> Result<GifPage>)? = null,
    loadGifPage: (suspend (Int) -> Result<GifPage>)? = null,
    onGifPicked: ((GifItem) -> Unit)? = null,
    onStickerPicked: ((String) -> Unit)? = null,
) {
    // Starts on Emoji because that is the one tab that is always shown. The state is kept only
    // while the panel stays in composition, so leaving and re-entering composition resets it to
    // Emoji.
    var selectedTab by remember { mutableStateOf(PanelTab.Emoji) }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .background(colors.surfaceVariant),
    ) {
        // weight(1f) gives the content whatever height is left after the divider and the tab bar;
        // for height = 300dp that is 300 - 0.5 - 44 = 255.5dp.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            if (selectedTab == PanelTab.Emoji) {
                EmojiPickerSurface(
                    colors = colors,
                    onEmojiPicked = onEmojiPicked,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // Uses the same null checks as the GIF chip below, which also smart-casts the nullable
            // lambdas so they can be passed as non-null arguments.
            if (selectedTab == PanelTab.Gif && searchGifs != null && loadGifPage != null && onGifPicked != null) {
                GifPanelContent(
                    colors = colors,
                    searchGifs = searchGifs,
                    loadGifPage = loadGifPage,
                    onGifPicked = onGifPicked,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // Shown only when the sticker callback exists, matching the condition on the sticker
            // chip.
            if (selectedTab == PanelTab.Sticker && onStickerPicked != null) {
                StickerPanelContent(
                    colors = colors,
                    onStickerPicked = onStickerPicked,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = colors.textSecondary.copy(alpha = 0.15f))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .background(colors.surface)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The emoji chip has no condition, so the bar always offers at least this tab.
            ChatInputPanelTabChip(
                label = stringResource(R.string.chat_panel_tab_emoji),
                icon = Icons.Filled.EmojiEmotions,
                colors = colors,
                selected = selectedTab == PanelTab.Emoji,
                onClick = { selectedTab = PanelTab.Emoji },
            )
            // All three GIF callbacks are required together; if any one is missing, the GIF tab is
            // hidden.
            if (searchGifs != null && loadGifPage != null && onGifPicked != null) {
                ChatInputPanelTabChip(
                    label = stringResource(R.string.chat_panel_tab_gif),
                    icon = Icons.Filled.Gif,
                    colors = colors,
                    selected = selectedTab == PanelTab.Gif,
                    onClick = { selectedTab = PanelTab.Gif },
                )
            }
            if (onStickerPicked != null) {
                ChatInputPanelTabChip(
                    label = stringResource(R.string.chat_panel_tab_sticker),
                    icon = Icons.Filled.StickyNote2,
                    colors = colors,
                    selected = selectedTab == PanelTab.Sticker,
                    onClick = { selectedTab = PanelTab.Sticker },
                )
            }
            // The weighted spacer takes up the free width, which pushes the backspace button to
            // the far end of the bar.
            Spacer(Modifier.weight(1f))
            // Backspace is offered only with the emoji picker, where it deletes what emoji taps
            // insert. The panel just forwards the click and never edits text itself.
            if (selectedTab == PanelTab.Emoji) {
                IconButton(onClick = onBackspace) {
                    Icon(
                        Icons.AutoMirrored.Filled.Backspace,
                        contentDescription = stringResource(R.string.chat_panel_backspace),
                        modifier = Modifier.size(22.dp),
                        tint = colors.textSecondary,
                    )
                }
            }
        }
    }
}

/**
 * A pill-shaped tab chip whose colours come from the selected flag. The selected chip gets a 15%
 * primary tint with primary content, and the others get a transparent background with secondary
 * text colour.
 */
@Composable
private fun ChatInputPanelTabChip(
    label: String,
    icon: ImageVector,
    colors: ChatUiColors,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val background =
        if (selected) colors.primary.copy(alpha = 0.15f) else Color.Transparent
    val contentColor = if (selected) colors.primary else colors.textSecondary
    // A 999dp corner radius is larger than half the chip's height, so both ends are fully rounded.
    // Clipping before clickable keeps the ripple inside the pill.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .background(background, RoundedCornerShape(999.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The description is null because the label Text next to the icon already names the tab.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = contentColor,
        )
        Text(
            text = label,
            color = contentColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Wraps the View-based emoji picker for Compose and forwards each chosen emoji as a String.
 */
@Composable
private fun EmojiPickerSurface(
    colors: ChatUiColors,
    onEmojiPicked: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Below 0.5 counts as dark; a near-black surface gives the dark theme, and white (luminance
    // 1.0) gives the light one.
    val isDark = colors.surface.luminance() < 0.5f
    val surfaceVariantArgb = colors.surfaceVariant.toArgb()
    // Recreate the picker view when switching between light and dark themes.
    key(isDark) {
        // The factory runs only when the view is created, so the theme chosen here sticks. The
        // surrounding key(isDark) is what forces a new view with the other theme.
        AndroidView(
            factory = { ctx ->
                val themedContext = ContextThemeWrapper(
                    ctx,
                    if (isDark) {
                        // The picker is a View, so it takes its styling from a themed Context
                        // rather than from Compose colours.
                        com.google.android.material.R.style.Theme_Material3_Dark
                    } else {
                        com.google.android.material.R.style.Theme_Material3_Light
                    },
                )
                EmojiPickerView(themedContext).apply {
                    // Nine emoji per row in the grid.
                    emojiGridColumns = 9
                    // Sets the initial background to match the panel's surfaceVariant.
                    setBackgroundColor(surfaceVariantArgb)
                    // Hands only the emoji string to the caller and drops the rest of the
                    // EmojiViewItem.
                    setOnEmojiPickedListener { item: EmojiViewItem ->
                        onEmojiPicked(item.emoji)
                    }
                }
            },
            modifier = modifier,
            update = { view ->
                view.setBackgroundColor(surfaceVariantArgb)
            },
        )
    }
}
