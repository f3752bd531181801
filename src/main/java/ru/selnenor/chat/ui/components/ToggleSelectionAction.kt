/*
 * Forwards the given string, unchanged, to the supplied selection-toggle callback.
 */
package ru.selnenor.chat.ui.components

private class ToggleSelectionAction(
    private val onToggleSelection: (String) -> Unit,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        onToggleSelection(it)
    }
}
