package ru.selnenor.push.core.selection

import ru.selnenor.push.core.PushTransport

/**
 * Transport choice rules shared by onboarding and failover. Transports are ranked Google,
 * RuStore, WebSocket. A recommendation is the first ranked transport whose provider is available;
 * a downgrade only ever moves down the ranking, so a failover chain always ends, at the latest
 * after WebSocket.
 */
object PushTransportRecommendation {
    /** Most preferred first; WebSocket, needing no provider, is the last resort. */
    val RANKING: List<PushTransport> = listOf(
        PushTransport.GOOGLE,
        PushTransport.RUSTORE,
        PushTransport.WEBSOCKET,
    )

    /** The first ranked transport that [capabilities] reports as available. */
    fun recommend(capabilities: PushCapabilities): PushTransport =
        RANKING.first { capabilities.statusOf(it) == PushProviderAvailability.AVAILABLE }

    /**
     * The next transport below [from] worth trying, or null when [from] is the last. A provider
     * that is missing or unauthorised is skipped; one whose status is unknown is still tried.
     */
    fun nextAfter(report: PushCapabilities, from: PushTransport): PushTransport? =
        RANKING.drop(RANKING.indexOf(from) + 1).firstOrNull { candidate ->
            when (report.statusOf(candidate)) {
                PushProviderAvailability.AVAILABLE,
                PushProviderAvailability.UNKNOWN -> true
                PushProviderAvailability.NOT_INSTALLED,
                PushProviderAvailability.NOT_AUTHORIZED -> false
            }
        }
}
