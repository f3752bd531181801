/*
 * Draws the code step of sign-in as a stateless column: the code text and every action come from
 * the caller, and isLoading locks all inputs and swaps the sign-in label for a spinner while a
 * request runs.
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.R
import ru.selnenor.ui.theme.LocalAppColors

/**
 * The code step: the six-digit field, "sign in", resend (disabled while [resendCooldownSec] runs,
 * showing the time left) and "change email", which goes back to the email step.
 */
@Composable
internal fun CodeInput(
    code: String,
    onCodeChange: (String) -> Unit,
    onVerify: () -> Unit,
    isLoading: Boolean,
    onBack: () -> Unit,
    onResend: () -> Unit,
    resendCooldownSec: Int,
) {
    val colors = LocalAppColors.current
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // The field does no filtering or length check of its own; it shows whatever onCodeChange
        // keeps. The Done key verifies only while no request is running.
        OutlinedTextField(
            value = code,
            onValueChange = onCodeChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading,
            label = { Text(stringResource(R.string.auth_code_label)) },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            textStyle = androidx.compose.ui.text.TextStyle(fontSize = 22.sp, letterSpacing = 6.sp, textAlign = TextAlign.Center),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { if (!isLoading) onVerify() }),
        )
        Spacer(Modifier.height(16.dp))
        // Disabled while loading, so taps during a running verify are ignored.
        Button(
            onClick = onVerify,
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = colors.primary, contentColor = colors.textOnAccent),
        ) {
            // The spinner takes the label's place inside the fixed 52dp height, so the button
            // keeps its size.
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = colors.textOnAccent, strokeWidth = 2.dp)
            } else {
                Text(stringResource(R.string.auth_sign_in), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Spacer(Modifier.height(8.dp))
        // Resend is enabled only when nothing is loading and the cooldown is zero or below.
        TextButton(onClick = onResend, enabled = !isLoading && resendCooldownSec <= 0) {
            // Time left is shown as minutes and zero-padded seconds, e.g. 75 gives "1:15" and 9
            // gives "0:09".
            val label = if (resendCooldownSec > 0) {
                "${stringResource(R.string.auth_resend_in)} (${"%d:%02d".format(resendCooldownSec / 60, resendCooldownSec % 60)})"
            } else {
                stringResource(R.string.auth_resend)
            }
            // The hint colour marks the button as waiting; it turns primary once it can be tapped.
            Text(label, color = if (resendCooldownSec > 0) colors.textHint else colors.primary, textAlign = TextAlign.Center)
        }
        // Going back to the email step is also locked while a request runs.
        TextButton(onClick = onBack, enabled = !isLoading) {
            Text(stringResource(R.string.auth_change_email), color = colors.textSecondary)
        }
    }
}
