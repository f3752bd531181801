package ru.selnenor.ui.chats

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

/**
 * Shows the contact-request notice of [familyState] (approved, declined, cancelled) once in
 * [snackbarHostState]. The notice is consumed before the snackbar suspends, so a recomposition
 * while it is on screen does not show it again.
 */
@Composable
fun ContactNoticeSnackbarEffect(
    familyState: FamilyChatsUiState,
    viewModel: ChatsViewModel,
    snackbarHostState: SnackbarHostState,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    LaunchedEffect(familyState.contactNotice) {
        val noticeRes = familyState.contactNotice ?: return@LaunchedEffect
        viewModel.consumeContactNotice()
        val message = context.getString(noticeRes)
        scope.launch { snackbarHostState.showSnackbar(message) }
    }
}
