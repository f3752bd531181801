/*
 * Holds one shared composable lambda for the dashboard that draws an Add icon, described by the
 * link-device string.
 */
package ru.selnenor.ui.dashboard

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.R

/** Per-screen `STATIC` instances for [DashboardScreen]. */
internal object ComposableSingletons {

    object DashboardScreen {
        /**
         * Keeping the lambda in an object's val lets every use share one instance instead of
         * creating a new one on each recomposition.
         */
        internal val lambda_1: @Composable () -> Unit =
            { Icon(Icons.Default.Add, contentDescription = stringResource(R.string.dashboard_link_device)) }
    }
}
