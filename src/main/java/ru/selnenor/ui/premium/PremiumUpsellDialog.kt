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
 *
 * Screens name the same three things differently, so the later parameters are accepted as their
 * aliases: [featureId] and [sourceScope] for [featureKey]; [source], [limitKey] and [sourceTarget]
 * for [reason]; [body] and [sourceMessageText] for [message]; [onConfirm] and [onOpenPremium] for
 * [onUpgrade].
 */
@Composable
fun PremiumUpsellDialog(
    featureKey: String = "",
    reason: String = "",
    message: String? = null,
    onDismiss: () -> Unit,
    onUpgrade: (() -> Unit)? = null,
    title: String? = null,
    featureId: String? = null,
    sourceScope: String? = null,
    source: String? = null,
    limitKey: String? = null,
    sourceTarget: String? = null,
    body: String? = null,
    sourceMessageText: String? = null,
    onConfirm: (() -> Unit)? = null,
    onOpenPremium: (() -> Unit)? = null,
) {
    val colors = LocalAppColors.current
    val screen = featureKey.ifBlank { featureId ?: sourceScope ?: "unknown" }
    val trigger = reason.ifBlank { source ?: limitKey ?: sourceTarget ?: "unknown" }
    val text = message ?: body ?: sourceMessageText
    val upgrade = onUpgrade ?: onConfirm ?: onOpenPremium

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
        text = if (text != null) { { Text(text, color = colors.textSecondary) } } else null,
        confirmButton = {
            TextButton(
                onClick = {
                    onDismiss()
                    upgrade?.invoke()
                },
            ) { PremiumUpsellGoLabel() }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { PremiumUpsellCancelLabel() }
        },
    )
}
