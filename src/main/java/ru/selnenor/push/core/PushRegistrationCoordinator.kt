/*
 * Decides whether push registration must be sent again by comparing a cached bootstrap config with
 * this device, owner, and the app variant and transport fixed at construction. plan builds the
 * registration payload and asks for a refresh when forced or when the cache cannot be reused.
 * canReuseCached holds the matching rules and can also be called directly.
 */
package ru.selnenor.push.core

class PushRegistrationCoordinator(
    private val appVariant: PushAppVariant,
    private val transport: PushTransport,
    private val platform: String = "android"
) {
    fun plan(
        deviceId: String,
        ownerUserId: String,
        cachedConfig: PushBootstrapConfig?,
        forceRefresh: Boolean,
        endpoint: String? = null,
        metaJson: String? = null
    ): PushRegistrationPlan {
        // shouldRefresh is true whenever forceRefresh is set, so it can be true while
        // canReuseCached is also true.
        val canReuse = canReuseCached(
            cachedConfig = cachedConfig,
            deviceId = deviceId,
            ownerUserId = ownerUserId
        )
        // A blank endpoint or metaJson is sent as null.
        return PushRegistrationPlan(
            payload = PushRegistrationPayload(
                deviceId = deviceId,
                platform = platform,
                appVariant = appVariant,
                transport = transport,
                endpoint = endpoint?.takeIf { it.isNotBlank() },
                metaJson = metaJson?.takeIf { it.isNotBlank() }
            ),
            shouldRefresh = forceRefresh || !canReuse,
            canReuseCached = canReuse
        )
    }

    fun canReuseCached(
        cachedConfig: PushBootstrapConfig?,
        deviceId: String,
        ownerUserId: String
    ): Boolean {
        if (cachedConfig == null) return false
        if (cachedConfig.deviceId != deviceId) return false
        // A cached config with a null owner matches any owner.
        if (cachedConfig.ownerUserId != null && cachedConfig.ownerUserId != ownerUserId) return false
        if (cachedConfig.appVariant != appVariant) return false
        if (cachedConfig.transport != transport) return false
        // Every listed transport requires a non-blank cached endpoint. With no else branch, adding
        // a PushTransport value stops this from compiling until the new case is decided.
        return when (transport) {
            PushTransport.GOOGLE,
            PushTransport.RUSTORE,
            PushTransport.WEBSOCKET -> !cachedConfig.endpoint.isNullOrBlank()
        }
    }
}
