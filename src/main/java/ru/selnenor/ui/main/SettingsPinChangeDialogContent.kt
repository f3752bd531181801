/*
 * Builds the body of a dialog for changing a child's four-digit PIN, showing either a confirmation
 * message or two masked PIN entry fields. The caller owns all editable state through MutableState
 * holders: pin, confirmPin and pinMismatch are written here, while isSuccess, isLoading and
 * pinChangeResult are only read. Input is filtered so each field holds zero to four digits, and
 * the confirmation field unlocks only once the first field is full. This code only ever clears
 * pinMismatch, on each accepted edit, and reads it to color the confirmation border and show the
 * mismatch text.
 */
package ru.selnenor.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidedValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.selnenor.R
import ru.selnenor.ui.dashboard.PinChangeResult
import ru.selnenor.ui.theme.AppColors

/** Body of the PIN change dialog: either the success message or the two PIN fields. */
@Composable
internal fun SettingsPinChangeDialogContent(
    localeProviders: Array<ProvidedValue<*>>,
    isSuccess: Boolean,
    childName: String,
    colors: AppColors,
    isLoading: Boolean,
    confirmFocusRequester: FocusRequester,
    pinChangeResult: PinChangeResult?,
    pin: MutableState<String>,
    pinMismatch: MutableState<Boolean>,
    confirmPin: MutableState<String>
) {
  // Spreading the providers around the whole body makes every stringResource call below resolve
  // against the supplied composition locals.
  CompositionLocalProvider(*localeProviders) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
      // Success takes precedence: when isSuccess is true, neither field, the mismatch text nor any
      // error result is rendered.
      if (isSuccess) {
        Icon(
            imageVector = Icons.Default.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = Color(0xFF4CAF50)
        )
        // The child name is passed as the format argument of the success string.
        Text(
            text = stringResource(R.string.settings_pin_changed_message, childName),
            color = colors.textSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp
        )
      } else {
        Text(text = childName, color = colors.textHint, fontSize = 14.sp)
        Text(
            text = stringResource(R.string.settings_pin_new_label),
            modifier = Modifier.fillMaxWidth(),
            color = colors.textSecondary,
            fontSize = 13.sp
        )
        // The field is disabled while isLoading is true, so the PIN cannot be edited during a
        // pending request.
        OutlinedTextField(
            value = pin.value,
            onValueChange = { input ->
              // Accept at most four digits
              if (input.length <= 4 && input.all { it.isDigit() }) {
                // Reaching here means the input passed the filter; a paste such as "12345" or
                // "12a" is dropped whole and the previous value stays, rather than being trimmed.
                pin.value = input
                // Any accepted edit clears the mismatch flag, so the error border and message go
                // away as soon as the user changes either field.
                pinMismatch.value = false
              }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading,
            placeholder = { Text(text = "••••", color = colors.textHint) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = colors.textPrimary,
                unfocusedTextColor = colors.textPrimary,
                cursorColor = colors.gradientStart,
                focusedBorderColor = colors.gradientStart,
                unfocusedBorderColor = colors.textHint
            )
        )
        // The label uses the hint color while the first PIN has fewer than four digits, matching
        // the disabled state of the field below.
        Text(
            text = stringResource(R.string.settings_pin_repeat_label),
            modifier = Modifier.fillMaxWidth(),
            color = if (pin.value.length < 4) colors.textHint else colors.textSecondary,
            fontSize = 13.sp
        )
        // Enabled only when the first PIN has exactly four digits and no request is loading; with
        // pin "123" it stays disabled. The attached focus requester lets the caller move focus
        // into this field.
        OutlinedTextField(
            value = confirmPin.value,
            onValueChange = { input ->
              // Accept at most four digits
              if (input.length <= 4 && input.all { it.isDigit() }) {
                // Same four-digit filter and mismatch reset as the first field.
                confirmPin.value = input
                pinMismatch.value = false
              }
            },
            modifier = Modifier.fillMaxWidth().focusRequester(confirmFocusRequester),
            enabled = pin.value.length == 4 && !isLoading,
            placeholder = { Text(text = "••••", color = colors.textHint) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = colors.textPrimary,
                unfocusedTextColor = colors.textPrimary,
                cursorColor = colors.gradientStart,
                focusedBorderColor = if (pinMismatch.value) colors.error else colors.gradientStart,
                unfocusedBorderColor = if (pinMismatch.value) colors.error else colors.textHint
            )
        )
        // Shown only while the flag is true; because every accepted edit clears it, the message
        // disappears on the next valid keystroke.
        if (pinMismatch.value) {
          Text(
              text = stringResource(R.string.settings_pin_mismatch),
              color = colors.error,
              fontSize = 12.sp
          )
        }

        // Only the Error variant produces output here; a null result or any other variant shows
        // nothing.
        if (pinChangeResult is PinChangeResult.Error) {
          // A null message falls back to the generic unknown-error string, which is then wrapped
          // in the PIN error format.
          val errorText = pinChangeResult.message ?: stringResource(R.string.error_unknown)
          Text(
              text = stringResource(R.string.settings_pin_error, errorText),
              color = colors.error,
              fontSize = 12.sp
          )
        }
      }
    }
  }
}
