package ru.selnenor.push.core.selection

import ru.selnenor.push.core.PushTransport

/**
 * Availability of both provider-backed transports at one moment. WebSocket needs no provider, so
 * [statusOf] always reports it as [PushProviderAvailability.AVAILABLE].
 */
data class PushCapabilities(
    val google: PushProviderAvailability,
    val rustore: PushProviderAvailability,
) {
    fun statusOf(transport: PushTransport): PushProviderAvailability =
        when (transport) {
            PushTransport.GOOGLE -> google
            PushTransport.RUSTORE -> rustore
            PushTransport.WEBSOCKET -> PushProviderAvailability.AVAILABLE
        }
}
