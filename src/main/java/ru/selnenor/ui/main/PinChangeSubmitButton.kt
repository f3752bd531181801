/*
 * Renders the submit button of a PIN change form. When tapped, it checks both entered PINs and
 * either passes the PIN to onConfirm or flags a mismatch, writing the result back into the
 * caller's shared states. Its label shows progress while isLoading is true.
 */
package ru.selnenor.ui.main

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import ru.selnenor.ui.theme.AppColors

@Composable
internal fun PinChangeSubmitButton(
    isSuccess: Boolean,
    onConfirm: (String) -> Unit,
    canSubmit: Boolean,
    colors: AppColors,
    pin: MutableState<String>,
    confirmPin: MutableState<String>,
    pinMismatch: MutableState<Boolean>,
    isLoading: Boolean
) {
    // Once isSuccess is true the button leaves composition entirely, so it cannot be tapped again.
    if (!isSuccess) {
        Button(
            onClick = {
                // Submits only two complete, equal PINs; a mismatch clears the confirmation.
                if (pin.value.length == 4 && confirmPin.value.length == 4) {
                    if (pin.value == confirmPin.value) {
                        onConfirm(pin.value)
                    } else {
                        // For example, pin 1234 and confirm 1243 set pinMismatch to true and empty
                        // confirmPin while keeping pin; a matching pair never resets pinMismatch
                        // here.
                        pinMismatch.value = true
                        confirmPin.value = ""
                    }
                }
            },
            enabled = canSubmit,
            shape = RoundedCornerShape(12.dp),
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = colors.gradientStart,
                ),
            content = {
                PinSubmitButtonLabel(isLoading = isLoading)
            },
        )
    }
}
