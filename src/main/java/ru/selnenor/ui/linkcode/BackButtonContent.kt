package ru.selnenor.ui.linkcode

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.cache
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ru.selnenor.ui.theme.AppColors

/**
 * Navigation button of the top bar. What a click does depends on the phase at the moment of the
 * click.
 */
internal class BackButtonContent(
    private val state: State<LinkCodeUiState>,
    private val viewModel: LinkCodeViewModel,
    private val onBack: () -> Unit,
    private val colors: AppColors
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C134@5157L220,139@5379L163,134@5136L406:LinkCodeScreen.kt#51ph4h")
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-4112742, changed, -1, "ru.selnenor.ui.linkcode.LinkCodeScreen.<anonymous>.<anonymous> (LinkCodeScreen.kt:134)")
        }
        // На вводе PIN «назад» возвращает к выбору, в остальных фазах закрывает экран
        val onBackClick: () -> Unit = composer.cache(composer.changed(state) or composer.changedInstance(viewModel) or composer.changed(onBack)) {
            {
                // The phase is read when the click happens, not when the handler is cached. The
                // cached handler stays correct as phases change and is rebuilt only when state,
                // viewModel or onBack change.
                when (state.value.phase) {
                    LinkCodePhase.PIN_ENTRY -> viewModel.resetToChoice()
                    else -> onBack()
                }
            }
        }
        // The icon content is remembered under a fixed key, so it is reused across recompositions
        // of the button.
        IconButton(
            onClick = onBackClick,
            content = rememberComposableLambda(-1254560777, true, BackIconContent(colors)) as @Composable () -> Unit
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
