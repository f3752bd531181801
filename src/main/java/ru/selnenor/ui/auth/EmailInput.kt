/*
 * Draws the email step of sign-in: a single-line field whose text and changes belong to the
 * caller, and one button that asks for a code. isLoading disables both and puts a spinner in the
 * button.
 */
package ru.selnenor.ui.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.R
import ru.selnenor.ui.theme.LocalAppColors

/**
 * The email step: the address field and the "get code" button. The button stays enabled for an
 * empty field, so the view model can refuse it with its own error.
 */
@Composable
internal fun EmailInput(
    email: String,
    onEmailChange: (String) -> Unit,
    onSendCode: () -> Unit,
    isLoading: Boolean,
) {
    val colors = LocalAppColors.current
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // No address check happens here. The Done key sends just as the button does, unless a
        // request is already running.
        OutlinedTextField(
            value = email,
            onValueChange = onEmailChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading,
            label = { Text(stringResource(R.string.auth_email_label)) },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { if (!isLoading) onSendCode() }),
        )
        Spacer(Modifier.height(16.dp))
        // Its only guard is isLoading, so the address reaches onSendCode unchecked, malformed or
        // not.
        Button(
            onClick = onSendCode,
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = colors.primary, contentColor = colors.textOnAccent),
        ) {
            // The spinner takes the label's place inside the fixed 52dp height. It is tinted in
            // the text-on-accent colour so it shows on the primary fill.
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = colors.textOnAccent, strokeWidth = 2.dp)
            } else {
                // SemiBold 16sp, the same as the code step's sign-in button.
                Text(stringResource(R.string.auth_get_code), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
