/*
 * Renders the PIN-change dialog body by running ChangePinDialogFields inside a
 * CompositionLocalProvider built from the stored provided values. Each flag, colour set, focus
 * requester and result is forwarded unchanged. The pin, confirmPin and pinMismatch states are
 * passed as the same state objects the caller holds.
 */
package ru.selnenor.ui.dashboard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidedValue
import androidx.compose.ui.focus.FocusRequester

import ru.selnenor.ui.theme.AppColors

/**
 * Constructed with all inputs up front, so calling the instance as a composable takes no
 * arguments.
 */
internal class ChangePinDialogContent(
    private val localeProviders: Array<ProvidedValue<*>>,
    private val isSuccess: Boolean,
    private val childName: String,
    private val colors: AppColors,
    private val isLoading: Boolean,
    private val confirmFocusRequester: FocusRequester,
    private val pinChangeResult: PinChangeResult,
    private val pin: MutableState<String>,
    private val pinMismatch: MutableState<Boolean>,
    private val confirmPin: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The spread passes every stored ProvidedValue to the block; an empty array overrides no
        // locals.
        CompositionLocalProvider(*localeProviders) {
            ChangePinDialogFields(
                isSuccess = isSuccess,
                childName = childName,
                colors = colors,
                isLoading = isLoading,
                confirmFocusRequester = confirmFocusRequester,
                pinChangeResult = pinChangeResult,
                pin = pin,
                pinMismatch = pinMismatch,
                confirmPin = confirmPin,
            )
        }
    }
}
