/*
 * Shows a snackbar telling the user that camera permission is needed, using a localized string
 * resource.
 */
package ru.selnenor.ui.chats

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import ru.selnenor.R

private suspend fun SnackbarHostState.showCameraPermissionNeeded(context: Context) {
    showSnackbar(context.getString(R.string.chatdetail_camera_permission_needed))
}
