/*
 * Draws the badge next to a name: UserNameBadge chooses between an emoji status drawn by
 * EmojiStatusBadge and PremiumStar, and passes the same modifier and size to either one.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Значок "эмодзи-статус" рядом с именем.
 */
@Composable
fun EmojiStatusBadge(
    emoji: String,
    modifier: Modifier = Modifier,
    size: Dp = 14.dp
) {
    Text(
        text = emoji,
        modifier = modifier.size(size).wrapContentSize(Alignment.Center),
        fontSize = size.value.sp,
        textAlign = TextAlign.Center
    )
}

/**
 * Бейдж имени: эмодзи-статус приоритетнее ☆; если эмодзи не выбран,
 * премиум-пользователю показывается стандартная ☆.
 */
@Composable
fun UserNameBadge(
    emoji: String?,
    isPremium: Boolean,
    modifier: Modifier = Modifier,
    size: Dp = 14.dp
) {
    // A blank string counts as no emoji, so " " falls through to the premium check.
    if (!emoji.isNullOrBlank()) {
        EmojiStatusBadge(emoji = emoji, modifier = modifier, size = size)
    } else if (isPremium) {
        // A non-premium user with no emoji gets no badge and no space.
        PremiumStar(modifier = modifier, size = size)
    }
}
