package ru.selnenor.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.R

/**
 * The fixed slot contents of the chat list's overlays, held once so every use shares one lambda
 * instance: the new-message button icon and the texts of the wipe-history dialog.
 */
internal object ChatsScreenSlots {
    /** Icon of the new-message button; the button's content colour tints it. */
    val newMessageFabIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.chats_fab_new_message))
    }

    /** Label of the wipe dialog's confirm button. */
    val wipeConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.chats_wipe_confirm))
    }

    /** Label of the wipe dialog's cancel button. */
    val wipeCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.chats_dialog_abort))
    }

    /** Body text of the wipe dialog. */
    val wipeDialogBody: @Composable () -> Unit = {
        Text(stringResource(R.string.chats_wipe_body))
    }
}
