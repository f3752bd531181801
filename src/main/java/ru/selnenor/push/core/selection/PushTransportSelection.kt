/*
 * Represents either no chosen push transport, or the chosen transport with its selection time in
 * epoch milliseconds.
 */
package ru.selnenor.push.core.selection

import ru.selnenor.push.core.PushTransport

public sealed interface PushTransportSelection {
    public data object NotSelected : PushTransportSelection

    public data class Selected(
        val transport: PushTransport,
        val selectedAtEpochMs: Long,
    ) : PushTransportSelection
}
