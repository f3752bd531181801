package ru.selnenor.ui.premium

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import ru.selnenor.R
import ru.selnenor.data.billing.StoreProduct

/** Label of the purchase button: "Buy Premium" and the store's price, e.g. "Buy Premium · 299 ₽". */
@Composable
internal fun RowScope.PurchaseButtonContent(product: StoreProduct) {
    val label = stringResource(R.string.premium_buy)
    Text(
        text = if (product.priceLabel.isBlank()) label else "$label · ${product.priceLabel}",
        fontWeight = FontWeight.SemiBold,
    )
}
