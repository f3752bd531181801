/*
 * Tests the transport ranking and the onboarding orchestrator against in-memory fakes.
 * PushTransportRecommendation ranks GOOGLE, then RUSTORE, then WEBSOCKET. recommend picks from the
 * top of that ranking, and nextAfter only moves down it. PushOnboardingOrchestrator asks a
 * PushCapabilityProbe for each provider's state, reads a PushTransportPreferenceStore for the
 * stored choice, and reports probe failures to a PushLogSink. The fakes below let each test fix
 * the probe result and inspect what the orchestrator wrote.
 */
package ru.selnenor.push.core.selection

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.selnenor.push.core.PushLogSink
import ru.selnenor.push.core.PushTransport
import ru.selnenor.push.core.selection.PushProviderAvailability.AVAILABLE
import ru.selnenor.push.core.selection.PushProviderAvailability.NOT_AUTHORIZED
import ru.selnenor.push.core.selection.PushProviderAvailability.NOT_INSTALLED
import ru.selnenor.push.core.selection.PushProviderAvailability.UNKNOWN

/** Which transport onboarding recommends and stores, and where a downgrade may go next. */
@RunWith(RobolectricTestRunner::class)
class PushTransportSelectionTest {

    /**
     * PushCapabilities takes Google's state first and RuStore's second, as the orchestrator test
     * below confirms. WEBSOCKET has no probed state and is what remains when neither provider is
     * AVAILABLE.
     */
    @Test
    fun recommendationTakesTheFirstAvailableProvider() {
        // Both providers are available, so the higher-ranked GOOGLE wins.
        assertEquals(PushTransport.GOOGLE, PushTransportRecommendation.recommend(PushCapabilities(AVAILABLE, AVAILABLE)))
        // GOOGLE is NOT_INSTALLED and is skipped, leaving RUSTORE.
        assertEquals(PushTransport.RUSTORE, PushTransportRecommendation.recommend(PushCapabilities(NOT_INSTALLED, AVAILABLE)))
        // A provider whose state is unknown is never recommended.
        assertEquals(PushTransport.WEBSOCKET, PushTransportRecommendation.recommend(PushCapabilities(UNKNOWN, NOT_AUTHORIZED)))
    }

    @Test
    fun downgradeSkipsUnusableProvidersAndEndsAfterWebSocket() {
        val rustoreMissing = PushCapabilities(AVAILABLE, NOT_INSTALLED)
        // Starting below GOOGLE, RUSTORE is NOT_INSTALLED and is passed over, so the chain lands
        // on WEBSOCKET.
        assertEquals(PushTransport.WEBSOCKET, PushTransportRecommendation.nextAfter(rustoreMissing, PushTransport.GOOGLE))
        // Unlike recommend, nextAfter still offers a RuStore whose state is UNKNOWN. Only a known
        // state such as NOT_INSTALLED is skipped on a downgrade.
        assertEquals(
            PushTransport.RUSTORE,
            PushTransportRecommendation.nextAfter(PushCapabilities(AVAILABLE, UNKNOWN), PushTransport.GOOGLE),
        )
        // Never back up the ranking, even to an available Google, so a failover chain cannot loop.
        assertEquals(
            PushTransport.WEBSOCKET,
            PushTransportRecommendation.nextAfter(PushCapabilities(AVAILABLE, AVAILABLE), PushTransport.RUSTORE),
        )
        // WEBSOCKET is the bottom of the ranking, so null marks the end of the downgrade chain.
        assertNull(PushTransportRecommendation.nextAfter(PushCapabilities(AVAILABLE, AVAILABLE), PushTransport.WEBSOCKET))
    }

    @Test
    fun onboardingStateCombinesProbeAndStoredChoice() = runBlocking<Unit> {
        val store = MemoryStore()
        // The choice is stored before the orchestrator exists, so loadState has to read it back
        // from the store rather than remember it.
        store.setSelected(PushTransport.RUSTORE)
        val orchestrator = PushOnboardingOrchestrator(
            probe = FixedProbe(mapOf(PushTransport.GOOGLE to NOT_INSTALLED, PushTransport.RUSTORE to AVAILABLE)),
            preferences = store,
            logger = RecordingSink(),
        )

        val state = orchestrator.loadState()

        assertEquals(PushCapabilities(NOT_INSTALLED, AVAILABLE), state.capabilities)
        assertEquals(PushTransport.RUSTORE, state.recommended)
        // The cast fails the test if the stored choice came back as NotSelected.
        assertEquals(PushTransport.RUSTORE, (state.currentSelection as PushTransportSelection.Selected).transport)
    }

    @Test
    fun failingProbeFallsBackToWebSocket() = runBlocking<Unit> {
        val sink = RecordingSink()
        val orchestrator = PushOnboardingOrchestrator(ThrowingProbe(), MemoryStore(), sink)

        val state = orchestrator.loadState()

        assertEquals(PushCapabilities(UNKNOWN, UNKNOWN), state.capabilities)
        assertEquals(PushTransport.WEBSOCKET, state.recommended)
        // The store is still read after the probe fails. An empty store gives NotSelected and an
        // incomplete onboarding.
        assertEquals(PushTransportSelection.NotSelected, state.currentSelection)
        assertFalse(state.onboardingCompleted)
        assertTrue(sink.warnings.contains("push_onboarding_probe_failed"))
    }

    @Test
    fun selectStoresTheChoiceAndOnlyThenMarksOnboarding() = runBlocking<Unit> {
        val store = MemoryStore()
        val orchestrator = PushOnboardingOrchestrator(FixedProbe(emptyMap()), store, RecordingSink())

        orchestrator.select(PushTransport.WEBSOCKET, markOnboardingCompleted = false)
        assertEquals(PushTransport.WEBSOCKET, (store.getSelection() as PushTransportSelection.Selected).transport)
        assertFalse(store.isOnboardingCompleted())

        orchestrator.select(PushTransport.GOOGLE, markOnboardingCompleted = true)
        assertEquals(PushTransport.GOOGLE, (store.getSelection() as PushTransportSelection.Selected).transport)
        assertTrue(store.isOnboardingCompleted())
    }

    /** Keeps the choice in memory; unlike the parent store, selecting does not mark onboarding. */
    private class MemoryStore : PushTransportPreferenceStore {
        /**
         * Starts as NotSelected, so a fresh store reads as "never chosen".
         */
        private var selection: PushTransportSelection = PushTransportSelection.NotSelected
        private var completed = false

        override suspend fun getSelection() = selection

        override suspend fun setSelected(transport: PushTransport) {
            // The timestamp comes from the wall clock. The tests compare only the transport.
            selection = PushTransportSelection.Selected(transport, System.currentTimeMillis())
        }

        override suspend fun isOnboardingCompleted() = completed

        override suspend fun markOnboardingCompleted() {
            completed = true
        }

        /**
         * Resets both the selection and the onboarding flag together.
         */
        override suspend fun clear() {
            selection = PushTransportSelection.NotSelected
            completed = false
        }
    }

    private class FixedProbe(private val statuses: Map<PushTransport, PushProviderAvailability>) : PushCapabilityProbe {
        /**
         * A transport missing from the map reads as UNKNOWN, so FixedProbe(emptyMap()) reports
         * UNKNOWN for every transport.
         */
        override suspend fun probe(transport: PushTransport) = statuses[transport] ?: UNKNOWN
    }

    private class ThrowingProbe : PushCapabilityProbe {
        /**
         * error() throws IllegalStateException on every call.
         */
        override suspend fun probe(transport: PushTransport): PushProviderAvailability = error("probe broken")
    }

    private class RecordingSink : PushLogSink {
        /**
         * Only warning event names are kept; info events are dropped.
         */
        val warnings = mutableListOf<String>()

        override fun info(event: String, fields: Map<String, String?>) = Unit

        override fun warn(event: String, fields: Map<String, String?>) {
            warnings += event
        }
    }
}
