package ru.selnenor.ui.premium

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import ru.selnenor.R
import ru.selnenor.ui.theme.LocalAppColors

/**
 * The dialog shown when a free user hits a Premium-only feature or limit: a title (default "Premium
 * needed"), the [message] and two actions. "Learn about Premium" dismisses the dialog and then
 * calls [onUpgrade]; "Cancel" and an outside tap only call [onDismiss]. Each showing is logged once
 * as `premium_upsell_shown` with [featureKey] as the screen and [reason] as the trigger.
 */
@Composable
fun PremiumUpsellDialog(
    featureKey: String = "",
    reason: String = "",
    message: String? = null,
    onDismiss: () -> Unit,
    onUpgrade: (() -> Unit)? = null,
    title: String? = null,
) {
    val colors = LocalAppColors.current
    val screen = featureKey.ifBlank { "unknown" }
    val trigger = reason.ifBlank { "unknown" }

    TrackPremiumUpsellShown(screen = screen, trigger = trigger)

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = colors.dialogBg,
        icon = { Icon(Icons.Default.Star, contentDescription = null, tint = colors.primary) },
        title = {
            Text(
                text = title ?: stringResource(R.string.premium_upsell_default_title),
                color = colors.textPrimary,
                fontWeight = FontWeight.Bold,
            )
        },
        text = if (message != null) { { Text(message, color = colors.textSecondary) } } else null,
        confirmButton = {
            TextButton(
                onClick = {
                    onDismiss()
                    onUpgrade?.invoke()
                },
            ) { PremiumUpsellGoLabel() }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { PremiumUpsellCancelLabel() }
        },
    )
}
