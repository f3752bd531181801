/*
 * Shows the chatdetail_message_out_of_history string in a snackbar and suspends until the snackbar
 * is dismissed.
 */
package ru.selnenor.ui.chats

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import ru.selnenor.R

suspend fun showOutOfHistoryMessage(state: SnackbarHostState, context: Context) {
    state.showSnackbar(context.getString(R.string.chatdetail_message_out_of_history))
}
