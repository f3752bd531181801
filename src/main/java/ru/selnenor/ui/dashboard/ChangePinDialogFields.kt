package ru.selnenor.ui.dashboard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.R
import ru.selnenor.ui.theme.AppColors

/**
 * Body of the change-PIN dialog: the device name, then either the success note or the two
 * four-digit fields with the mismatch and server error lines. Only digits are accepted, at most
 * four; the confirmation is compared once it is complete.
 */
@Composable
internal fun ChangePinDialogFields(
    isSuccess: Boolean,
    childName: String,
    colors: AppColors,
    isLoading: Boolean,
    confirmFocusRequester: FocusRequester,
    pinChangeResult: PinChangeResult?,
    pin: MutableState<String>,
    pinMismatch: MutableState<Boolean>,
    confirmPin: MutableState<String>,
) {
    Column {
        Text(childName, color = colors.textSecondary, fontSize = 14.sp)
        if (isSuccess) {
            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.settings_pin_changed_message, childName), color = colors.textPrimary)
            return@Column
        }
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = pin.value,
            onValueChange = { value ->
                if (value.length <= 4 && value.all { it.isDigit() }) {
                    pin.value = value
                    pinMismatch.value = false
                }
            },
            label = { Text(stringResource(R.string.settings_pin_new_label)) },
            enabled = !isLoading,
            singleLine = true,
            isError = pinMismatch.value,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            visualTransformation = PasswordVisualTransformation(),
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = confirmPin.value,
            onValueChange = { value ->
                if (value.length <= 4 && value.all { it.isDigit() }) {
                    confirmPin.value = value
                    pinMismatch.value = value.length == 4 && value != pin.value
                }
            },
            label = { Text(stringResource(R.string.settings_pin_repeat_label)) },
            modifier = Modifier.focusRequester(confirmFocusRequester),
            enabled = !isLoading,
            singleLine = true,
            isError = pinMismatch.value,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            visualTransformation = PasswordVisualTransformation(),
        )
        if (pinMismatch.value) {
            Spacer(Modifier.height(4.dp))
            Text(stringResource(R.string.settings_pin_mismatch), color = colors.error, fontSize = 12.sp)
        }
        if (pinChangeResult is PinChangeResult.Error) {
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(R.string.settings_pin_error, pinChangeResult.message.orEmpty()),
                color = colors.error,
                fontSize = 12.sp,
            )
        }
    }
}
