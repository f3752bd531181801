package ru.selnenor.ui.linkcode

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.R

/**
 * Содержимое кнопки создания PIN.
 */
internal val pinCreateButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Lock, contentDescription = null, tint = Color.White)
    Spacer(modifier = Modifier.width(8.dp))
    Text(
        stringResource(R.string.linkcode_pin_create_btn),
        color = Color.White,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold
    )
}
