package ru.selnenor.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import ru.selnenor.markAuthSplashSecond
import ru.selnenor.ui.theme.Dimens
import ru.selnenor.ui.theme.LocalAppColors

/**
 * Sign-in by e-mail code: a card with the email step, then the code step (see
 * [AuthScreenContent]). [onComplete] runs once the code is verified; the session itself is saved
 * by the repository, so the host switches screens from the token flows.
 */
@Composable
fun AuthScreen(
    onComplete: () -> Unit,
    viewModel: AuthViewModel = hiltViewModel(),
) {
    val colors = LocalAppColors.current
    val state = viewModel.uiState.collectAsState()

    // The sign-in screen is a first screen of its own (after the welcome screen's first mark), so
    // it releases the splash too.
    LaunchedEffect(Unit) { markAuthSplashSecond() }
    LaunchedEffect(state.value.isSuccess) {
        if (state.value.isSuccess) onComplete()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.scaffold)
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimens.space20, vertical = Dimens.space32),
            shape = RoundedCornerShape(Dimens.cornerLarge),
            color = colors.cardBg,
            shadowElevation = if (colors.isDark) 0.dp else 2.dp,
        ) {
            Column {
                AuthScreenContent(state = state, viewModel = viewModel)
            }
        }
    }
}
