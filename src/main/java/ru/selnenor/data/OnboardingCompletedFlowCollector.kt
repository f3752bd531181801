/*
 * Reads the onboarding-completed key from each snapshot and emits it downstream, treating a
 * missing key as false.
 */
package ru.selnenor.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class OnboardingCompletedFlowCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[TokenManager.PROFILE_ONBOARDING_COMPLETED_KEY] ?: false)
    }
}
