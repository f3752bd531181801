/*
 * Handles system push payloads for the parent app by turning each one into a PushSystemOutcome
 * that tells the caller whether to stop, show a notification or fall through. A session-revocation
 * push is checked first; its local wipe runs in the background on wipeScope while Stop is returned
 * at once. Known types then go through the exhaustive when: a linked child triggers an in-process
 * broadcast, and contact or guardian-approval requests get a planned notification spec whose
 * request id is first passed to contactInboxState.
 */
package ru.selnenor.data.push

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import ru.selnenor.data.ContactInboxState
import ru.selnenor.data.TokenManager
import ru.selnenor.data.session.UserSessionWiper
import ru.selnenor.platform.core.logging.LogCollector
import ru.selnenor.push.core.PushEnvelope
import ru.selnenor.push.core.PushNotificationOrchestrator
import ru.selnenor.push.core.PushSystemType
import ru.selnenor.push.core.SystemPushPayload
import ru.selnenor.push.core.notification.PushSystemEventDelegate
import ru.selnenor.push.core.notification.PushSystemOutcome

/**
 * [PushSystemEventDelegate] for the parent app.
 */
class ParentPushSystemEventDelegate(
    context: Context,
    private val contactInboxState: ContactInboxState,
    private val tokenManager: TokenManager,
    private val userSessionWiper: UserSessionWiper,
    private val log: LogCollector,
) : PushSystemEventDelegate {

    /**
     * The application context is kept rather than the passed context, so the delegate does not
     * hold a shorter-lived context.
     */
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed wipe coroutine from cancelling the scope for later pushes,
     * and Dispatchers.IO runs the token reads and the wipe.
     */
    private val wipeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onSystemPush(
        envelope: PushEnvelope,
        system: SystemPushPayload,
    ): PushSystemOutcome {
        // The raw type is trimmed and lowercased, so " Session_Revoked " also matches; the check
        // runs before the when, so this value never reaches the UNKNOWN -> Fallthrough branch.
        if (system.type == PushSystemType.UNKNOWN && system.rawType?.trim()?.lowercase() == "session_revoked") {
            log.iNow(TAG, "event=session_revoked_push_received", "Y")
            wipeScope.launch {
                // A failed read becomes null, and a null local id can then match only a blank
                // target.
                val localDeviceId = runCatching { tokenManager.getOrCreatePushDeviceId() }.getOrNull()
                val localUserId = runCatching { tokenManager.userId.first() }.getOrNull()
                val targetDeviceId = system.targetDeviceId
                val targetUserId = system.targetUserId
                // A null or blank target applies to every device or user; for example, target
                // device "A" on local device "B" gives a mismatch and the push is ignored.
                val deviceTargetMatches = targetDeviceId.isNullOrBlank() || targetDeviceId == localDeviceId
                val userTargetMatches = targetUserId.isNullOrBlank() || targetUserId == localUserId
                if (!deviceTargetMatches || !userTargetMatches) {
                    log.iNow(
                        TAG,
                        "event=session_revoked_push_ignored reason=target_mismatch " +
                            "device_match=$deviceTargetMatches user_match=$userTargetMatches",
                        "Y",
                    )
                    return@launch
                }
                // The wipe and token clearing are wrapped separately, so tokens are still cleared
                // when the wipe throws; only the exception class name is logged.
                runCatching { userSessionWiper.wipe("session_revoked") }
                    .onFailure { t ->
                        log.w(TAG, "event=session_revoked_wipe_failed type=${t.javaClass.simpleName}")
                    }
                runCatching { tokenManager.clearTokens() }
                    .onFailure { t ->
                        log.w(TAG, "event=session_revoked_clear_tokens_failed type=${t.javaClass.simpleName}")
                    }
            }
            // Stop is returned before the coroutine finishes, so the caller never learns whether
            // the wipe succeeded.
            return PushSystemOutcome.Stop
        }

        return when (system.type) {
            PushSystemType.CHILD_LINKED -> {
                LocalBroadcastManager.getInstance(appContext)
                    .sendBroadcast(
                        Intent("ru.selnenor.REFRESH_CHILDREN").apply {
                            // Missing name or id is sent as an empty string rather than omitted.
                            putExtra("child_name", system.childName ?: "")
                            putExtra("child_id", system.childId ?: "")
                        },
                    )
                PushSystemOutcome.Stop
            }

            PushSystemType.CONTACT_REQUEST_CREATED -> {
                // The inbox state is told the request id before the outcome carrying the spec is
                // returned.
                val spec = PushNotificationOrchestrator.planContactRequestNotification(envelope, system)
                contactInboxState.notifyIncomingRequestPush(spec.requestId)
                PushSystemOutcome.ContactRequestNotification(spec)
            }

            PushSystemType.CHILD_CONTACT_REQUEST_CREATED -> {
                val spec = PushNotificationOrchestrator.planGuardianApprovalNotification(envelope, system)
                contactInboxState.notifyGuardianApprovalPush(spec.requestId)
                PushSystemOutcome.GuardianApprovalNotification(spec)
            }

            // A PIN change is consumed with no further action.
            PushSystemType.PIN_CHANGED -> PushSystemOutcome.Stop

            PushSystemType.UNKNOWN -> PushSystemOutcome.Fallthrough
        }
    }

    companion object {
        private const val TAG = "PushSystemDelegate"
    }
}
