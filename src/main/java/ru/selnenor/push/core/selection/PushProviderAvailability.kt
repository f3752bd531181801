package ru.selnenor.push.core.selection

/**
 * What the device says about a push provider (Google Play services, RuStore). WebSocket has no
 * provider and always counts as [AVAILABLE].
 */
enum class PushProviderAvailability {
    /** The provider is installed and ready to hand out a token. */
    AVAILABLE,

    /** The provider app or service is missing from the device. */
    NOT_INSTALLED,

    /** The provider is installed but not usable until the user signs in or grants consent. */
    NOT_AUTHORIZED,

    /** The check failed or timed out; the provider may still work. */
    UNKNOWN,
}
