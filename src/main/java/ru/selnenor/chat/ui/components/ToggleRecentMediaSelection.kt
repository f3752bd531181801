/*
 * Adds or removes one media item's URI in a shared selection list.
 */
package ru.selnenor.chat.ui.components

import android.net.Uri
import androidx.compose.runtime.snapshots.SnapshotStateList

private class ToggleRecentMediaSelection(
    private val isSelected: Boolean,
    private val selected: SnapshotStateList<Uri>,
    private val item: RecentMediaItem,
) : () -> Unit {
    override fun invoke() {
        when {
            // The branch follows the flag fixed at construction, not the list's current contents,
            // so calling this twice repeats the same action.
            isSelected -> selected.remove(item.uri)
            else -> selected.add(item.uri)
        }
    }
}
