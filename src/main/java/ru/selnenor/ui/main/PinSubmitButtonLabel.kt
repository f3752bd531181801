/*
 * Draws the content of the PIN submit button: a small white spinner and a gap before the text
 * while saving, and the plain submit text otherwise.
 */
package ru.selnenor.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.selnenor.R

@Composable
internal fun RowScope.PinSubmitButtonLabel(isLoading: Boolean) {
    // The RowScope receiver lets this be called inside Button content, which lays its children out
    // in a row.
    if (isLoading) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
        // The gap exists only beside the spinner, so the idle label has no leading space.
        Spacer(modifier = Modifier.width(8.dp))
    }
    Text(
        if (isLoading) {
            stringResource(R.string.settings_pin_saving)
        } else {
            stringResource(R.string.settings_pin_submit)
        },
    )
}
