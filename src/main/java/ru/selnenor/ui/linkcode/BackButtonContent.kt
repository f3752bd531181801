package ru.selnenor.ui.linkcode

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ru.selnenor.ui.theme.AppColors

/**
 * Navigation button of the top bar. What a click does depends on the phase at the moment of the
 * click.
 */
internal class BackButtonContent(
    private val state: State<LinkCodeUiState>,
    private val viewModel: LinkCodeViewModel,
    private val onBack: () -> Unit,
    private val colors: AppColors,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // На вводе PIN «назад» возвращает к выбору, в остальных фазах закрывает экран
        val onBackClick: () -> Unit = remember(state, viewModel, onBack) {
            {
                // The phase is read when the click happens, not when the handler is remembered, so
                // the handler stays correct as phases change.
                when (state.value.phase) {
                    LinkCodePhase.PIN_ENTRY -> viewModel.resetToChoice()
                    else -> onBack()
                }
            }
        }
        // The icon content holds only colors, so it is reused across recompositions of the button.
        val icon = remember(colors) { BackIconContent(colors) }
        IconButton(onClick = onBackClick, content = { icon() })
    }
}
