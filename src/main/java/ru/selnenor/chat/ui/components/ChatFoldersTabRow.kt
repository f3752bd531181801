/*
 * Draws a strip of folder tabs above a chat list and filters the room list by the chosen folder.
 * ChatFoldersTabRow holds no selection state of its own: it shows a fixed "all" tab plus one
 * FolderTab per folder and reports taps, edits, deletes and reorder requests through callbacks, so
 * the caller must pass the new selectedFolderId back in. Each FolderTab keeps only its own
 * menu-open flag. applyFolderFilter is the non-UI half: it keeps a room if the folder lists its id
 * or if matchesTypeFilter accepts it by type tag.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.chat.core.model.ChatFolder
import ru.selnenor.chat.core.model.ChatRoom
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatListColors
import ru.selnenor.chat.ui.util.localePopupProviders

/**
 * Полоса вкладок папок над списком чатов.
 * `null` folderId = "Все". Долгое нажатие = контекстное меню (редактировать/удалить/переставить).
 * Кнопка «+» справа создаёт новую папку.
 */
@Composable
fun ChatFoldersTabRow(
    folders: List<ChatFolder>,
    selectedFolderId: String?,
    colors: ChatListColors,
    onSelectFolder: (String?) -> Unit,
    onCreateFolder: () -> Unit,
    onEditFolder: (ChatFolder) -> Unit,
    onDeleteFolder: (ChatFolder) -> Unit,
    onReorderFolders: () -> Unit = {},
) {
    // Reordering needs at least two folders. With zero or one folder, each tab gets a null
    // onReorder and its menu leaves out the reorder item.
    val canReorder = folders.size >= 2

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Список вкладок (занимает всё свободное место)
        LazyRow(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The "all" tab gets no onEdit or onDelete, so FolderTab gives it a plain click and no
            // long-press menu. Tapping it selects null.
            item(key = "__all__") {
                FolderTab(
                    name = stringResource(R.string.chat_folder_all),
                    emoji = null,
                    selected = selectedFolderId == null,
                    colors = colors,
                    onClick = { onSelectFolder(null) },
                )
            }
            // Tabs are keyed by folder id, so each tab's remembered menu flag stays with its
            // folder when the list changes. Ids must be unique, because LazyRow rejects duplicate
            // keys. A long press also selects the folder, so the tab whose menu opens becomes the
            // selected one.
            items(folders, key = { it.id }) { folder ->
                FolderTab(
                    name = folder.name,
                    emoji = folder.emoji,
                    selected = folder.id == selectedFolderId,
                    colors = colors,
                    onClick = { onSelectFolder(folder.id) },
                    onLongClick = { onSelectFolder(folder.id) },
                    onEdit = { onEditFolder(folder) },
                    onDelete = { onDeleteFolder(folder) },
                    onReorder = if (canReorder) onReorderFolders else null,
                )
            }
        }

        // «+» справа — создание новой папки.
        IconButton(
            onClick = onCreateFolder,
            modifier = Modifier.size(40.dp),
        ) {
            // The plus icon uses gradientStart, the same colour as the selected tab's background.
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = stringResource(R.string.chat_folder_create),
                modifier = Modifier.size(22.dp),
                tint = colors.gradientStart,
            )
        }
    }
}

/**
 * Draws one rounded tab with an optional emoji before the name; selected swaps both the background
 * and the text colour. The long-press menu exists only when both onEdit and onDelete are given;
 * onReorder only adds a third item to it.
 */
@Composable
private fun FolderTab(
    name: String,
    emoji: String?,
    selected: Boolean,
    colors: ChatListColors,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    onEdit: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    onReorder: (() -> Unit)? = null,
) {
    val bgColor = if (selected) colors.gradientStart else colors.cardBg
    val textColor = if (selected) colors.textOnAccent else colors.textPrimary

    // The menu flag lives in this tab's composition slot. It starts closed again whenever the tab
    // leaves composition and comes back.
    var menuExpanded by remember { mutableStateOf(false) }
    // Popup-провайдеры локали app'а — чтобы контекст-меню папки не отваливалось
    // на системный язык.
    val localeProviders = localePopupProviders()

    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(bgColor)
            .then(
                if (onEdit != null && onDelete != null) {
                    // On a long press, the caller's hook (folder selection) runs first, then the
                    // menu opens. A short press only calls onClick.
                    Modifier.combinedClickable(
                        onClick = onClick,
                        onLongClick = {
                            onLongClick?.invoke()
                            menuExpanded = true
                        },
                    )
                } else {
                    // Tabs without edit and delete actions, such as the "all" tab, only react to
                    // taps.
                    Modifier.clickable(onClick = onClick)
                }
            )
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null, empty or whitespace-only emoji is skipped, together with its 6 dp spacer, so
            // the name starts flush.
            if (!emoji.isNullOrBlank()) {
                Text(
                    text = emoji,
                    color = textColor,
                    fontSize = 14.sp,
                )
                Spacer(Modifier.width(6.dp))
            }
            Text(
                text = name,
                color = textColor,
                fontSize = 13.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                maxLines = 1,
            )
        }

        // Long-press меню
        if (onEdit != null && onDelete != null) {
            // The menu is anchored to this tab's Box and closes on an outside tap through
            // onDismissRequest.
            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false },
            ) {
                // Локаль-провайдеры, чтобы меню папки показывалось на языке app'а,
                // а не системном.
                CompositionLocalProvider(*localeProviders) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.chat_folder_edit)) },
                        onClick = { menuExpanded = false; onEdit() },
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.chat_folder_delete)) },
                        onClick = { menuExpanded = false; onDelete() },
                    )
                    if (onReorder != null) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.chat_folder_reorder)) },
                            onClick = { menuExpanded = false; onReorder() },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Применяет фильтр папки к списку комнат. Pure-fun логика:
 *  includeChatIds → матчим по room.id.
 *  includeTypes → матчим по типу + флагам комнаты.
 *
 * Возвращает новый отфильтрованный список. null-папка = исходный список,
 * папка без условий = пустой список.
 */
fun applyFolderFilter(
    rooms: List<ChatRoom>,
    folder: ChatFolder?,
    currentUserId: String?,
): List<ChatRoom> {
    // A null folder means "all": the same list instance comes back unfiltered.
    if (folder == null) return rooms
    // Both condition lists become sets, which gives fast membership checks and removes duplicates.
    val chatIdSet = folder.includeChatIds.toSet()
    val typeSet = folder.includeTypes.toSet()
    // A folder with no ids and no types matches nothing, instead of matching everything.
    if (chatIdSet.isEmpty() && typeSet.isEmpty()) return emptyList()
    // The two conditions are combined with OR. For example, with includeChatIds ["a"] and
    // includeTypes ["unread"], room "a" with 0 unread is kept, room "b" with 3 unread is kept, and
    // room "c" with 0 unread is dropped.
    return rooms.filter { room ->
        if (chatIdSet.contains(room.id)) return@filter true
        matchesTypeFilter(room, typeSet, currentUserId)
    }
}

private fun matchesTypeFilter(
    room: ChatRoom,
    types: Set<String>,
    currentUserId: String?,
): Boolean {
    // With no type tags, only the explicit id list can admit a room.
    if (types.isEmpty()) return false
    // Бот-чат — приватная комната, где первый участник, не являющийся текущим
    // пользователем, помечен ChatMember.isBot.
    val isPrivateType = room.type == "private"
    // The peer is the first member whose userId differs from currentUserId. If currentUserId is
    // null, that is simply the first member. If members is null or holds only the current user,
    // peer is null and the room is not a bot room.
    val peer = if (isPrivateType) room.members?.firstOrNull { it.userId != currentUserId } else null
    val isBotRoom = peer?.isBot == true
    val isPrivate = isPrivateType && !isBotRoom
    // The peer is only looked up for private rooms, so isBotRoom is false for every group room
    // here. Room types other than "private" and "group" can match only through "unread" or
    // "muted".
    val isGroup = room.type == "group" && !isBotRoom

    // Tags are checked in order and the first match returns true. A bot room counts only under
    // "bot", never under "private".
    if ("bot" in types && isBotRoom) return true
    if ("private" in types && isPrivate) return true
    if ("group" in types && isGroup) return true
    if ("unread" in types && room.unreadCount > 0) return true
    if ("muted" in types) {
        // Заглушён ли чат у текущего пользователя
        val muted = room.members?.firstOrNull { it.userId == currentUserId }?.mutedUntil
        // The current user's own member entry decides this. Any non-blank mutedUntil counts as
        // muted, because the string is not parsed or compared with the time. If that member is
        // missing or the value is blank, the room falls through to false.
        if (!muted.isNullOrBlank()) return true
    }
    return false
}
