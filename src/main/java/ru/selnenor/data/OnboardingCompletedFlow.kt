/*
 * Maps each Preferences snapshot to the onboarding-completed flag through
 * OnboardingCompletedFlowCollector.
 */
package ru.selnenor.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OnboardingCompletedFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call starts its own upstream collection with a new collector.
        upstream.collect(OnboardingCompletedFlowCollector(collector))
    }
}
