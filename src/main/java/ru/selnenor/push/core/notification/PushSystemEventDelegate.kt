/*
 * Hook that maps a system push payload and its envelope to a PushSystemOutcome.
 */
package ru.selnenor.push.core.notification

import ru.selnenor.push.core.PushEnvelope
import ru.selnenor.push.core.SystemPushPayload

interface PushSystemEventDelegate {
    fun onSystemPush(envelope: PushEnvelope, system: SystemPushPayload): PushSystemOutcome
}
