/*
 * Builds the global user search block inside a lazy list and draws each result row. The section
 * extension picks which items to emit: a lone spinner while a search runs with no results yet,
 * otherwise a header, a capped or full slice of results, and a toggle item once results exceed the
 * cap. Each row highlights the query inside the name and handle, shows a role badge, and blocks
 * clicks while that user is being opened. The caller owns the expanded flag and the opening user
 * id, and must update them when the two callbacks fire.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.core.model.PublicUser
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatListColors
import ru.selnenor.chat.ui.util.highlightMatches

/** LazyList: секция глобального поиска пользователей — заголовок, первые [cap] строк, кнопка «показать ещё»/«свернуть». */
fun LazyListScope.globalUserSearchSection(
    results: List<PublicUser>,
    query: String,
    expanded: Boolean,
    isSearching: Boolean,
    openingUserId: String?,
    colors: ChatListColors,
    headerText: String,
    onUserClick: (PublicUser) -> Unit,
    onToggleExpanded: () -> Unit,
    cap: Int = 5,
) {
    // With no results and no search running, no items are emitted at all, not even the header, so
    // the section disappears from the list.
    if (results.isEmpty()) {
        // Нет результатов: показываем спиннер, если идёт поиск, иначе секция пуста.
        if (isSearching) {
            // Every key here carries the "global_" prefix, which keeps it apart from other items
            // in the same list, since lazy list keys must be unique across the whole list.
            item(key = "global_spinner", contentType = "global_spinner") {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(32.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = colors.accent,
                        strokeWidth = 2.dp,
                    )
                }
            }
        }
        // The early return keeps the header and toggle from showing above an empty section.
        return
    }

    item(key = "global_header", contentType = "global_header") {
        Text(
            text = headerText,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
            color = colors.textSecondary,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        )
    }

    // When collapsed, only the first cap users are shown; for example, 12 results with cap 5 show
    // 5 rows, and 12 when expanded. take returns the whole list when it is shorter than cap.
    val shown = if (expanded) results else results.take(cap)
    // Row keys come from userId, so results must not repeat a userId, or the list gets duplicate
    // keys.
    items(shown, key = { "global_${it.userId}" }, contentType = { "global_user" }) { user ->
        GlobalUserResultRow(
            user = user,
            query = query,
            colors = colors,
            isOpening = openingUserId == user.userId,
            onClick = { onUserClick(user) },
        )
    }

    // The toggle appears only when something can be hidden: 5 results with cap 5 get no button,
    // while 6 results do. Its label follows the expanded state.
    if (results.size > cap) {
        item(key = "global_more", contentType = "global_more") {
            val moreText = stringResource(
                if (expanded) R.string.chat_search_collapse else R.string.chat_search_show_more
            )
            Text(
                text = moreText,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
                color = colors.accent,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onToggleExpanded)
                    .padding(horizontal = 20.dp, vertical = 14.dp),
            )
        }
    }
}

@Composable
private fun GlobalUserResultRow(
    user: PublicUser,
    query: String,
    colors: ChatListColors,
    isOpening: Boolean,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    val accent = colors.accent
    // An empty display name falls back to the "@username" handle, so the title line and the avatar
    // fallback always get some text.
    val displayName = user.displayName.ifEmpty { "@${user.username}" }
    // Keyed on name, query and accent, the highlighted text is rebuilt only when one of these
    // changes, not on every recomposition.
    val highlightedName = remember(displayName, query, accent) {
        highlightMatches(
            displayName,
            query,
            SpanStyle(color = accent, fontWeight = FontWeight.SemiBold),
        )
    }
    // A blank username hides the second line. The highlighted handle is still built, but it is not
    // shown.
    val hasUsername = user.username.isNotBlank()
    val highlightedUsername = remember(user.username, query, accent) {
        highlightMatches(
            "@${user.username}",
            query,
            SpanStyle(color = accent, fontWeight = FontWeight.SemiBold),
        )
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !isOpening, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RoomAvatar(
            fallbackTitle = displayName,
            avatarUrl = user.avatarUrl?.takeIf { it.isNotBlank() },
            isGroup = false,
            size = 52.dp,
            color1 = colors.gradientStart.copy(alpha = 0.7f),
            color2 = colors.gradientEnd.copy(alpha = 0.7f),
            contentColor = colors.textOnAccent,
            iconTint = colors.textOnAccent,
        )
        Spacer(modifier = Modifier.width(14.dp))
        // weight(1f) gives the text column whatever width is left, so the badge and spinner keep
        // their size and long text is cut off with an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = highlightedName,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
                color = colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (hasUsername) {
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = highlightedUsername,
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(modifier = Modifier.width(8.dp))
        Surface(
            shape = RoundedCornerShape(999.dp),
            color = accent.copy(alpha = 0.12f),
        ) {
            Text(
                text = roleLabelFor(user.role, context),
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                style = MaterialTheme.typography.labelSmall,
                color = accent,
            )
        }
        // Only the row whose userId equals openingUserId shows this small trailing spinner.
        if (isOpening) {
            Spacer(modifier = Modifier.width(8.dp))
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = accent,
                strokeWidth = 2.dp,
            )
        }
    }
}
