package ru.selnenor.ui.linkcode

import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import ru.selnenor.ui.theme.AppColors

/**
 * Top app bar of the link-code screen. The title and the back button read the same state, so they
 * switch together when the phase changes.
 */
internal class TopBarContent(
    private val colors: AppColors,
    private val state: State<LinkCodeUiState>,
    private val viewModel: LinkCodeViewModel,
    private val onBack: () -> Unit
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C122@4521L558,133@5114L446,143@5605L51,121@4486L1184:LinkCodeScreen.kt#51ph4h")
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-914811564, changed, -1, "ru.selnenor.ui.linkcode.LinkCodeScreen.<anonymous> (LinkCodeScreen.kt:121)")
        }
        // A transparent container colour lets the screen background show through the bar.
        TopAppBar(
            title = rememberComposableLambda(-671494632, true, TopBarTitleContent(colors, state)) as @Composable () -> Unit,
            navigationIcon = rememberComposableLambda(-4112742, true, BackButtonContent(state, viewModel, onBack, colors)) as @Composable () -> Unit,
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
