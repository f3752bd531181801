/*
 * Closed set of results a PushSystemEventDelegate returns: two data classes each wrap a
 * notification spec, and two singleton objects carry no data.
 */
package ru.selnenor.push.core.notification

import ru.selnenor.push.core.ContactRequestNotificationSpec
import ru.selnenor.push.core.GuardianApprovalNotificationSpec

sealed interface PushSystemOutcome {

    data class ContactRequestNotification(
        val spec: ContactRequestNotificationSpec,
    ) : PushSystemOutcome

    data class GuardianApprovalNotification(
        val spec: GuardianApprovalNotificationSpec,
    ) : PushSystemOutcome

    object Stop : PushSystemOutcome

    object Fallthrough : PushSystemOutcome
}
