/*
 * Collects interaction events and, on a press while the panel is visible, sets the
 * closing-to-keyboard flag; it shares both states with whoever passed them in.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ClosingToKeyboardCollector(
    private val panelVisibleDelegate: MutableState<Boolean>,
    private val closingToKeyboardDelegate: MutableState<Boolean>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Only a press sets the flag, and this collector never clears it, so repeat presses change
        // nothing until the owner resets it.
        if (value is PressInteraction.Press &&
            panelVisibleDelegate.value &&
            !closingToKeyboardDelegate.value
        ) {
            closingToKeyboardDelegate.value = true
        }
    }
}
