/*
 * Flow collector of list interactions that runs the scroll-gesture callback held in the state on a
 * drag start, but only while the opened-chat flag is still false.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class DragStartCollector(
    private val userScrolledSinceOpen: MutableState<Boolean>,
    private val updatedUserScrollGesture: State<() -> Unit>,
) : FlowCollector<Interaction> {
    override suspend fun emit(interaction: Interaction) {
        // Report only the first user drag since the chat was opened.
        if (interaction is DragInteraction.Start && !userScrolledSinceOpen.value) {
            // Setting the flag before the call turns later drag starts into no-ops until something
            // sets it back to false.
            userScrolledSinceOpen.value = true
            updatedUserScrollGesture.value.invoke()
        }
    }
}
