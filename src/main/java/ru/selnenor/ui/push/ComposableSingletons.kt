package ru.selnenor.ui.push

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.selnenor.R

// Content of the "save" button on the push onboarding screen.
internal val lambda_1: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.push_setup_save),
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
    )
}
