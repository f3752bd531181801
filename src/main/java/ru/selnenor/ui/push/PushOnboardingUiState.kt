/*
 * Holds one immutable snapshot of the push onboarding screen: provider availability, the
 * recommended, current and highlighted transports, progress flags, and a nested self-check state.
 */
package ru.selnenor.ui.push

import ru.selnenor.push.core.PushTransport
import ru.selnenor.push.core.selection.PushCapabilities
import ru.selnenor.push.core.selection.PushProviderAvailability

/**
 * Defaults form the initial state: loading, both provider availabilities UNKNOWN, and no transport
 * recommended, selected or highlighted.
 */
data class PushOnboardingUiState(
    val isLoading: Boolean = true,
    val capabilities: PushCapabilities = PushCapabilities(PushProviderAvailability.UNKNOWN, PushProviderAvailability.UNKNOWN),
    val recommended: PushTransport? = null,
    val currentSelection: PushTransport? = null,
    val highlighted: PushTransport? = null,
    val onboardingCompleted: Boolean = false,
    val applying: Boolean = false,
    val resolvingRuStore: Boolean = false,
    val check: PushSelfCheckUiState = PushSelfCheckUiState(),
)
