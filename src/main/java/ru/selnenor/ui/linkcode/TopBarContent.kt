/*
 * Builds a transparent top app bar with a phase-dependent title and a back button whose action
 * depends on the phase. Both parts receive the state holder and read it themselves, so phase
 * changes recompose them, not this bar.
 */
package ru.selnenor.ui.linkcode

import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import ru.selnenor.ui.theme.AppColors

internal class TopBarContent(
    private val colors: AppColors,
    private val state: State<LinkCodeUiState>,
    private val viewModel: LinkCodeViewModel,
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val title = remember(colors, state) { TopBarTitleContent(colors, state) }
        // Keyed on every input, so a new callback or view model produces a fresh button.
        val navigationIcon = remember(state, viewModel, onBack, colors) { BackButtonContent(state, viewModel, onBack, colors) }
        TopAppBar(
            title = { title() },
            navigationIcon = { navigationIcon() },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
        )
    }
}
