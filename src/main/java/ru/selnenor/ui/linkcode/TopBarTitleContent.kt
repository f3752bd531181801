package ru.selnenor.ui.linkcode

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import ru.selnenor.R
import ru.selnenor.ui.theme.AppColors

/** Заголовок верхней панели, зависящий от текущей фазы экрана. */
internal class TopBarTitleContent(
    private val colors: AppColors,
    private val state: State<LinkCodeUiState>
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C123@4543L518:LinkCodeScreen.kt#51ph4h")
        // Skips when recomposition is not forced and the composer permits it. Reading state.value
        // below ties this title to the state, so a phase change recomposes it.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-671494632, changed, -1, "ru.selnenor.ui.linkcode.LinkCodeScreen.<anonymous>.<anonymous> (LinkCodeScreen.kt:123)")
        }
        Text(
            text = when (state.value.phase) {
                LinkCodePhase.SKIP_OR_PIN -> stringResource(R.string.linkcode_title_link_device)
                LinkCodePhase.PIN_ENTRY -> stringResource(R.string.linkcode_title_pin)
                LinkCodePhase.CODE_DISPLAY -> stringResource(R.string.screen_link_code_title)
            },
            color = colors.textPrimary,
            fontWeight = FontWeight.Bold
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
