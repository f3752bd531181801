package ru.selnenor.push.core.selection

import ru.selnenor.push.core.PushTransport

/**
 * Persists the user's push transport choice and whether push onboarding has been finished.
 */
interface PushTransportPreferenceStore {
    /** The stored choice, or [PushTransportSelection.NotSelected]. */
    suspend fun getSelection(): PushTransportSelection

    /** Stores [transport] as the choice, stamped with the current time. */
    suspend fun setSelected(transport: PushTransport)

    suspend fun isOnboardingCompleted(): Boolean

    suspend fun markOnboardingCompleted()

    /** Forgets the choice and the onboarding flag. */
    suspend fun clear()
}
