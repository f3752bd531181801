/*
 * RuStore SDK stand-in (stubs/rustore), not the vendor's code: the SDK is not served here, so this
 * holds only what the app calls, written from those callers.
 */
package ru.rustore.sdk.pushclient.messaging.exception

import ru.rustore.sdk.core.exception.RuStoreException

/** Push client errors: the host app is missing, the user is not signed in, or background work is refused. */
open class RuStorePushClientException(message: String) : RuStoreException(message) {
    class HostAppNotInstalledException(message: String) : RuStorePushClientException(message)

    class UnauthorizedException(message: String) : RuStorePushClientException(message)

    class HostAppBackgroundWorkPermissionNotGranted(message: String) : RuStorePushClientException(message)
}
