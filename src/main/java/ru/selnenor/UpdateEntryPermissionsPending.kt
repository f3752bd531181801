package ru.selnenor

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.selnenor.permissions.AppPermissions
import ru.selnenor.ui.permissions.PermissionNagGate

/**
 * Once boot is complete, sets [entryPermissionsPending] to whether entry-required
 * permissions are missing. It is cleared instead when a push transport has already
 * been chosen or [PermissionNagGate] has been shown in this process.
 */
suspend fun updateEntryPermissionsPending(
    bootComplete: MutableState<Boolean>,
    pushTransportChosen: MutableState<Boolean>,
    activity: MainActivity,
    entryPermissionsPending: MutableState<Boolean>,
) {
    // Before boot completes, the flag keeps whatever value it already had.
    if (!bootComplete.value) return
    entryPermissionsPending.value = if (pushTransportChosen.value) {
        false
    } else if (PermissionNagGate.shownThisProcess) {
        false
    } else {
        // The permission lookup runs only when neither shortcut applies, and it runs on the IO
        // dispatcher.
        withContext(Dispatchers.IO) {
            AppPermissions.missingEntryRequired(activity).isNotEmpty()
        }
    }
}
