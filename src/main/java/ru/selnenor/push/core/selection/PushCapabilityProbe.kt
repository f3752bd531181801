package ru.selnenor.push.core.selection

import ru.selnenor.push.core.PushTransport

/**
 * Asks the device whether the provider behind a push transport can be used now.
 */
interface PushCapabilityProbe {
    /** Availability of the provider behind [transport]. */
    suspend fun probe(transport: PushTransport): PushProviderAvailability

    /** Both providers at once; by default one [probe] call per provider, Google first. */
    suspend fun probe(): PushCapabilities =
        PushCapabilities(
            google = probe(PushTransport.GOOGLE),
            rustore = probe(PushTransport.RUSTORE),
        )
}
