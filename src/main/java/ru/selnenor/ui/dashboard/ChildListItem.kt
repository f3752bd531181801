/*
 * Draws one lazy-list row: picks the child at the given index and shows its card with a select
 * action bound to the shared selection state.
 */
package ru.selnenor.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ru.selnenor.data.model.Child

internal class ChildListItem(
    private val items: List<Child>,
    private val selectedChild: MutableState<Child?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val child = items[index]
        // Keyed on child, so the action is rebuilt only when this index holds another child.
        val onSelect = remember(child) { SelectChildAction(child, selectedChild) }
        ChildCard(child, onSelect)
    }
}
