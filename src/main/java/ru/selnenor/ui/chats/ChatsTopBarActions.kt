/*
 * Builds the trailing actions of the chat list's top bar entirely from parameters, keeping no
 * state of its own. The overflow button only asks for the menu to open. The dropdown's dismiss and
 * every item ask for it to close, so the menu moves only once the caller stores the value it
 * receives and passes it back in as menuExpanded. The item texts are read under
 * popupLocaleProviders. Which optional entries appear depends solely on which callbacks are
 * non-null.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidedValue
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import ru.selnenor.R
import ru.selnenor.data.ThemeMode
import ru.selnenor.ui.components.SelnenorAppBarAction

/**
 * Actions at the end of the chat list's top bar: the contacts shortcut and the overflow menu.
 * The menu's open state belongs to the caller; every item closes it before acting. Items whose
 * callback is null are left out.
 */
@Composable
internal fun RowScope.ChatsTopBarActions(
    menuExpanded: Boolean,
    onMenuExpandedChange: (Boolean) -> Unit,
    popupLocaleProviders: Array<ProvidedValue<*>>,
    themeMode: ThemeMode,
    onThemeModeChange: (ThemeMode) -> Unit,
    onContacts: () -> Unit,
    onFamily: (() -> Unit)?,
    onSettings: (() -> Unit)?,
    onSavedMessages: () -> Unit,
    onCreateGroup: (() -> Unit)? = null,
    onBots: (() -> Unit)? = null,
    onPremium: (() -> Unit)? = null,
) {
    SelnenorAppBarAction(
        icon = Icons.Default.Contacts,
        contentDescription = stringResource(R.string.nav_contacts),
        onClick = onContacts,
    )
    // The Box anchors the dropdown to the overflow button, so the menu opens at that button rather
    // than elsewhere in the row.
    Box {
        SelnenorAppBarAction(
            icon = Icons.Default.MoreVert,
            contentDescription = stringResource(R.string.action_more),
            onClick = { onMenuExpandedChange(true) },
        )
        // Tapping outside or pressing back only reports false; the menu stays open until the
        // caller stores it.
        DropdownMenu(
            expanded = menuExpanded,
            onDismissRequest = { onMenuExpandedChange(false) },
        ) {
            // The stringResource calls of every item below run under the values in
            // popupLocaleProviders.
            CompositionLocalProvider(*popupLocaleProviders) {
                // The item offers the other of the two themes the list switches between.
                val nextThemeMode = if (themeMode == ThemeMode.DARK) ThemeMode.WARM else ThemeMode.DARK
                // Shared row builder: the menu is closed first and the action runs second, so an
                // action that opens a screen or dialog does not leave the menu open behind it.
                val item: @Composable (String, ImageVector, () -> Unit) -> Unit = { label, icon, action ->
                    DropdownMenuItem(
                        text = { Text(label) },
                        leadingIcon = { Icon(icon, contentDescription = null) },
                        onClick = {
                            onMenuExpandedChange(false)
                            action()
                        },
                    )
                }
                // Example: in DARK mode this entry is labelled for WARM and switches to it; in any
                // other mode it offers DARK. This entry and saved messages are shown in every
                // case.
                item(themeModeLabel(nextThemeMode), themeModeTrailingIcon(nextThemeMode)) { onThemeModeChange(nextThemeMode) }
                item(stringResource(R.string.chats_menu_saved), Icons.Default.Bookmark, onSavedMessages)
                // An optional entry appears only when its callback is non-null, and these lines
                // set the menu order; with only onSettings given, the menu has three items: theme,
                // saved and settings.
                onCreateGroup?.let { item(stringResource(R.string.chats_menu_create_group), Icons.Default.GroupAdd, it) }
                onFamily?.let { item(stringResource(R.string.nav_children), Icons.Default.FamilyRestroom, it) }
                onBots?.let { item(stringResource(R.string.bots_title), Icons.Default.SmartToy, it) }
                onPremium?.let { item(stringResource(R.string.premium_title), Icons.Default.WorkspacePremium, it) }
                onSettings?.let { item(stringResource(R.string.settings_title), Icons.Default.Settings, it) }
            }
        }
    }
}
