package ru.selnenor.data.push

import android.util.Log
import kotlin.coroutines.cancellation.CancellationException
import ru.selnenor.data.api.AuthApi
import ru.selnenor.push.core.PushRegistrationPayload
import ru.selnenor.push.core.flow.PushBackendCallResult
import ru.selnenor.push.core.flow.PushBackendClient
import ru.selnenor.push.core.flow.pushRegisterResult
import ru.selnenor.push.core.flow.pushRevokeResult
import ru.selnenor.push.core.model.PushProbeApiRequest
import ru.selnenor.push.core.model.PushProbeResultApiRequest
import ru.selnenor.push.core.model.RevokePushRequest
import ru.selnenor.push.core.probe.PushProbeBackendClient
import ru.selnenor.push.core.probe.PushProbeStart
import ru.selnenor.push.core.util.toApiRequest

/**
 * The parent app's push calls to the backend: `push/register`, `push/refresh`, `push/revoke`,
 * `push/probe` and `push/probe-result`, all through [AuthApi].
 *
 * Registration calls never throw: a thrown error becomes [PushBackendCallResult.Error].
 */
class ParentPushBackendClient(
    private val authApi: AuthApi,
) : PushBackendClient, PushProbeBackendClient {

    override suspend fun register(payload: PushRegistrationPayload, ownerUserId: String): PushBackendCallResult =
        guarded {
            val response = authApi.registerPush(payload.toApiRequest())
            pushRegisterResult(response.isSuccessful, response.code(), response.body(), ownerUserId)
        }

    override suspend fun refresh(payload: PushRegistrationPayload, ownerUserId: String): PushBackendCallResult =
        guarded {
            val response = authApi.refreshPush(payload.toApiRequest())
            pushRegisterResult(response.isSuccessful, response.code(), response.body(), ownerUserId)
        }

    override suspend fun revoke(deviceId: String, appVariant: String, transport: String): PushBackendCallResult =
        guarded {
            val response = authApi.revokePush(RevokePushRequest(deviceId, appVariant, transport))
            pushRevokeResult(response.isSuccessful, response.code(), deviceId, appVariant, transport)
        }

    /**
     * Throws when the request fails or a dispatched probe has no id to wait for; the prober
     * turns that into a failed request. An undispatched probe may come back without an id, which
     * is kept as an empty one.
     */
    override suspend fun requestProbe(deviceId: String, transport: String): PushProbeStart {
        val response = authApi.pushProbe(PushProbeApiRequest(device_id = deviceId, transport = transport))
        val body = response.body()
        check(response.isSuccessful && body != null) { "push_probe_http_${response.code()}" }
        val probeId = body.probe_id.orEmpty()
        val dispatched = body.dispatched == true
        check(!dispatched || probeId.isNotBlank()) { "push_probe_without_id" }
        return PushProbeStart(probeId = probeId, dispatched = dispatched, reason = body.reason)
    }

    /**
     * Best effort: a probe without an id is not reported, and a failed report is only logged.
     */
    override suspend fun reportProbeResult(
        probeId: String,
        deviceId: String,
        transport: String,
        received: Boolean,
        latencyMs: Long?,
        downgradeTo: String?,
    ) {
        if (probeId.isBlank()) return
        try {
            val response = authApi.pushProbeResult(
                PushProbeResultApiRequest(
                    probe_id = probeId,
                    device_id = deviceId,
                    transport = transport,
                    received = received,
                    latency_ms = latencyMs,
                    downgrade_to = downgradeTo,
                ),
            )
            if (!response.isSuccessful) {
                Log.w(TAG, "event=push_probe_report_failed probe_id=$probeId code=${response.code()}")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "event=push_probe_report_failed probe_id=$probeId type=${e.javaClass.simpleName}")
        }
    }

    private inline fun guarded(call: () -> PushBackendCallResult): PushBackendCallResult =
        try {
            call()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            PushBackendCallResult.Error(e)
        }

    private companion object {
        const val TAG = "PushBackendClient"
    }
}
