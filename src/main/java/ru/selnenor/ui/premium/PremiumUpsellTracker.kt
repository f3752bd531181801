package ru.selnenor.ui.premium

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import dagger.hilt.android.EntryPointAccessors
import ru.selnenor.SelnenorApp

/**
 * Telemetry for Premium upsell impressions.
 * Writes one structured line into the app log collector when first composed;
 * any failure while resolving the collector or logging is ignored.
 */
@Composable
fun TrackPremiumUpsellShown(screen: String, trigger: String) {
    val appContext = LocalContext.current.applicationContext
    // Keyed on Unit: logs once per entry into composition; recomposing with a new screen or
    // trigger does not log again.
    LaunchedEffect(Unit) {
        // Swallows any failure, including a null context.
        runCatching {
            EntryPointAccessors.fromApplication(
                appContext!!,
                SelnenorApp.AppLogEntryPoint::class.java,
            ).logCollector().iNow(
                tag = "PremiumUpsell",
                message = "event=premium_upsell_shown screen=$screen trigger=$trigger",
                sendToServer = "Y",
            )
        }
    }
}
