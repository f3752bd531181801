package ru.selnenor.push.core.selection

import ru.selnenor.push.core.PushLogSink
import ru.selnenor.push.core.PushTransport

/**
 * Backs the push onboarding screen: reads what the device offers and what was chosen before, and
 * saves the user's choice.
 */
class PushOnboardingOrchestrator(
    private val probe: PushCapabilityProbe,
    private val preferences: PushTransportPreferenceStore,
    private val logger: PushLogSink,
) {
    /** Snapshot for the screen; [recommended] is derived from [capabilities]. */
    data class State(
        val capabilities: PushCapabilities,
        val recommended: PushTransport,
        val currentSelection: PushTransportSelection,
        val onboardingCompleted: Boolean,
    )

    /**
     * Probes both providers and reads the stored choice. A probe that throws leaves both
     * providers [PushProviderAvailability.UNKNOWN], which recommends WebSocket.
     */
    suspend fun loadState(): State {
        val capabilities = runCatching { probe.probe() }
            .onFailure { logger.warn("push_onboarding_probe_failed", mapOf("type" to it.javaClass.simpleName)) }
            .getOrDefault(PushCapabilities(PushProviderAvailability.UNKNOWN, PushProviderAvailability.UNKNOWN))
        val recommended = PushTransportRecommendation.recommend(capabilities)
        val selection = preferences.getSelection()
        val completed = preferences.isOnboardingCompleted()
        logger.info(
            "push_onboarding_state_loaded",
            mapOf(
                "google" to capabilities.google.name.lowercase(),
                "rustore" to capabilities.rustore.name.lowercase(),
                "recommended" to recommended.wireName,
                "selected" to ((selection as? PushTransportSelection.Selected)?.transport?.wireName ?: "none"),
                "completed" to completed.toString(),
            ),
        )
        return State(
            capabilities = capabilities,
            recommended = recommended,
            currentSelection = selection,
            onboardingCompleted = completed,
        )
    }

    /** Saves [transport] as the choice and, if asked, marks onboarding as finished. */
    suspend fun select(transport: PushTransport, markOnboardingCompleted: Boolean = true) {
        preferences.setSelected(transport)
        if (markOnboardingCompleted) preferences.markOnboardingCompleted()
        logger.info(
            "push_transport_selected",
            mapOf("transport" to transport.wireName, "onboarding_completed" to markOnboardingCompleted.toString()),
        )
    }
}
