/*
 * Shows the guardian's queue of contact requests and wires it to GuardianApprovalsViewModel. The
 * screen reads one uiState snapshot per composition and picks a spinner, an error with retry, an
 * empty message or the list from it. A lifecycle observer asks the view model to reload on each
 * later resume. Two effects turn one-shot notices and action failures into snackbars. The shared
 * SelnenorTopAppBar heads the screen, and the snackbar host floats over everything at the bottom.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import ru.selnenor.R
import ru.selnenor.ui.components.SelnenorTopAppBar
import ru.selnenor.ui.theme.Dimens
import ru.selnenor.ui.theme.LocalAppColors

/**
 * The guardian's list of children's contact requests, each with approve and decline. The list is
 * reloaded whenever the screen comes back to the foreground; notices and action failures show in
 * a snackbar, a failed load replaces the list with a retry.
 */
@Composable
fun GuardianApprovalsScreen(
    onBack: () -> Unit,
    viewModel: GuardianApprovalsViewModel = hiltViewModel(),
) {
    val colors = LocalAppColors.current
    val context = LocalContext.current
    // The State object is kept as well as its value, because the per-row content reads it again by
    // itself.
    val uiState = viewModel.uiState.collectAsState()
    val state = uiState.value
    val snackbarHostState = remember { SnackbarHostState() }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on both the owner and the view model, so a new owner gets a fresh observer and a fresh
    // first-resume flag.
    DisposableEffect(lifecycleOwner, viewModel) {
        // The replayed ON_RESUME of an already resumed owner is skipped: init has just loaded.
        var resumedOnce = false
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // If the owner is not resumed yet when the observer is added, its first real
                // ON_RESUME is the one that gets skipped instead.
                if (resumedOnce) viewModel.onScreenResumed() else resumedOnce = true
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        GuardianApprovalObserverDisposable(lifecycleOwner, observer)
    }

    // Keyed on the notice id. consumeNotice runs only after showSnackbar returns, which is when
    // the snackbar is dismissed or times out. The key then drops back to null, so the same notice
    // raised again later shows again.
    LaunchedEffect(state.noticeRes) {
        val noticeRes = state.noticeRes ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(context.getString(noticeRes))
        viewModel.consumeNotice()
    }
    // An action failure is only announced in a snackbar: it never reaches the when below, so the
    // list stays on screen.
    val actionFailed = state.error as? GuardianError.ActionFailed
    // Keyed on the error object, so a new ActionFailed value shows the message again. A null key
    // does nothing.
    LaunchedEffect(actionFailed) {
        if (actionFailed != null) {
            snackbarHostState.showSnackbar(context.getString(R.string.guardian_error_action))
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.scaffold),
    ) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            SelnenorTopAppBar(
                title = stringResource(R.string.guardian_approvals_title),
                eyebrow = stringResource(R.string.guardian_approvals_subtitle),
                onBack = onBack,
                showDivider = true,
            )
            when {
                // The order of the branches matters. The spinner and the load error replace the
                // list only while it is empty. A reload on resume, or a failed one, keeps the rows
                // already shown.
                state.requests.isEmpty() && state.isLoading -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = colors.accent)
                }
                state.requests.isEmpty() && state.error is GuardianError.LoadFailed -> GuardianMessage(
                    title = stringResource(R.string.guardian_error_load),
                    subtitle = null,
                    action = { TextButton(onClick = { viewModel.loadRequests("retry") }) { Text(stringResource(R.string.action_retry)) } },
                )
                state.requests.isEmpty() -> GuardianMessage(
                    title = stringResource(R.string.guardian_empty_title),
                    subtitle = stringResource(R.string.guardian_empty_subtitle),
                    action = null,
                )
                else -> {
                    val items = state.requests
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(vertical = Dimens.space8),
                    ) {
                        // Rows are keyed by requestId, so approving or declining one keeps the
                        // other rows' state. LazyColumn requires these keys to be unique within
                        // the list.
                        items(count = items.size, key = { items[it].requestId }) { index ->
                            GuardianApprovalItemContent(items, viewModel, uiState)(this, index)
                        }
                    }
                }
            }
        }
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding(),
        )
    }
}
