/*
 * Click handler that writes its child into the shared selectedChild state; repeat calls reassign
 * the same child.
 */
package ru.selnenor.ui.dashboard

import androidx.compose.runtime.MutableState

import ru.selnenor.data.model.Child

internal class SelectChildAction(
    private val child: Child,
    private val selectedChild: MutableState<Child?>,
) : () -> Unit {
    override fun invoke() {
        selectedChild.value = child
    }
}
