package ru.selnenor.ui.dashboard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import ru.selnenor.ui.main.SettingsPinChangeDialogContent
import ru.selnenor.ui.theme.AppColors

/**
 * Body of the change-PIN dialog: the settings screen's form ([SettingsPinChangeDialogContent]),
 * drawn under whatever locale values the caller already provides.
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
) = SettingsPinChangeDialogContent(
    localeProviders = emptyArray(),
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
