package ru.selnenor.ui.linkcode

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import ru.selnenor.R
import ru.selnenor.ui.theme.AppColors

/** Заголовок верхней панели, зависящий от текущей фазы экрана. */
internal class TopBarTitleContent(
    private val colors: AppColors,
    private val state: State<LinkCodeUiState>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading state.value here ties this title to the state, so a phase change recomposes it.
        Text(
            text = when (state.value.phase) {
                LinkCodePhase.SKIP_OR_PIN -> stringResource(R.string.linkcode_title_link_device)
                LinkCodePhase.PIN_ENTRY -> stringResource(R.string.linkcode_title_pin)
                LinkCodePhase.CODE_DISPLAY -> stringResource(R.string.screen_link_code_title)
            },
            color = colors.textPrimary,
            fontWeight = FontWeight.Bold,
        )
    }
}
