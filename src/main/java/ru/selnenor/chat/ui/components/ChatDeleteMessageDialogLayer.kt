/*
 * Shows a modal confirmation for deleting a message, with a choice between deleting only locally
 * and deleting for everyone. The layer class draws a dimmed full-screen backdrop and a centered
 * panel, then hands every callback and the shared flag to ChatDeleteMessageDialogContent. The
 * caller owns the deleteForAll MutableState. The radio rows write it, and the confirm button reads
 * it to pick exactly one of the two delete callbacks. Cancel and a backdrop tap both go to
 * onDismiss.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import ru.selnenor.chat.ui.theme.ChatUiColors

internal class ChatDeleteMessageDialogLayer(
    private val onDismiss: () -> Unit,
    private val colors: ChatUiColors,
    private val onDeleteForMe: () -> Unit,
    private val onDeleteForAll: () -> Unit,
    private val deleteForAll: MutableState<Boolean>,
) : @Composable (() -> Unit) {

    @Composable
    override fun invoke() {
            // Remembered so the same source survives recomposition; with indication null, tapping
            // the backdrop shows no ripple.
            val interactionSource = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.32f))
                    .clickable(interactionSource = interactionSource, indication = null) {
                        // A tap anywhere on the dimmed backdrop closes the dialog through the same
                        // callback as Cancel.
                        onDismiss()
                    },
                contentAlignment = Alignment.TopStart,
            ) {
            Surface(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 32.dp)
                    .clip(RoundedCornerShape(12.dp)),
                shape = RoundedCornerShape(12.dp),
                color = colors.surfaceVariant,
            ) {
                ChatDeleteMessageDialogContent(
                    colors = colors,
                    onDeleteForMe = onDeleteForMe,
                    onDismiss = onDismiss,
                    onDeleteForAll = onDeleteForAll,
                    deleteForAll = deleteForAll
                )
            }
            }
    }
}

@Composable
internal fun ChatDeleteMessageDialogContent(
    colors: ChatUiColors,
    onDeleteForMe: () -> Unit,
    onDismiss: () -> Unit,
    onDeleteForAll: () -> Unit,
    deleteForAll: MutableState<Boolean>
) = Column(
    modifier = Modifier
        .padding(16.dp)
        .clip(RoundedCornerShape(12.dp)),
) {
    Text(text = "Удалить сообщение?", color = colors.textPrimary)
    Spacer(modifier = Modifier.height(12.dp))
    // The row and its radio button both set false, so tapping the label also selects local
    // deletion.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.clickable { deleteForAll.value = false },
    ) {
        RadioButton(
            selected = !deleteForAll.value,
            onClick = { deleteForAll.value = false },
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text("Удалить у себя", color = colors.textPrimary)
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.clickable { deleteForAll.value = true },
    ) {
        RadioButton(
            selected = deleteForAll.value,
            onClick = { deleteForAll.value = true },
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text("Удалить для всех", color = colors.textPrimary)
    }
    Spacer(modifier = Modifier.height(12.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
    ) {
        androidx.compose.material3.TextButton(onClick = onDismiss) {
            Text("Отмена")
        }
        // The flag is read at click time: true runs onDeleteForAll, false runs onDeleteForMe. This
        // button never calls onDismiss, so closing after deletion depends on those callbacks.
        androidx.compose.material3.TextButton(
            onClick = {
                if (deleteForAll.value) onDeleteForAll() else onDeleteForMe()
            }
        ) {
            Text("Удалить")
        }
    }
}
