package ru.selnenor.di

import android.content.Context
import com.google.gson.JsonElement
import dagger.hilt.android.EntryPointAccessors
import ru.selnenor.data.push.ParentPushPayloadHandler
import ru.selnenor.data.push.ParentPushSystemEventDelegate
import ru.selnenor.push.core.PushEnvelope
import ru.selnenor.push.core.PushSystemType
import ru.selnenor.push.core.SystemPushPayload

/**
 * Family and device events from the chat socket, handled the way the system push of the same type
 * is ([ParentPushSystemEventDelegate]), so they act even when no push arrives: `child_linked` sends
 * `ru.selnenor.REFRESH_CHILDREN`, so the dashboard and the link-code screen see the new child;
 * `session_revoked` aimed at this device ends the session here.
 */
internal object ParentSyncEventConsumer {
    fun onFamilyEvent(appContext: Context, payload: JsonElement) {
        val json = payload.takeIf { it.isJsonObject }?.asJsonObject ?: return
        deliver(appContext, SystemPushPayload(
            type = PushSystemType.CHILD_LINKED,
            rawType = PushSystemType.CHILD_LINKED.wireName,
            childId = json.get("child_id")?.takeIf { it.isJsonPrimitive }?.asString,
            childName = json.get("child_name")?.takeIf { it.isJsonPrimitive }?.asString,
        ))
    }

    fun onDeviceEvent(appContext: Context, payload: JsonElement) {
        val json = payload.takeIf { it.isJsonObject }?.asJsonObject ?: return
        deliver(appContext, SystemPushPayload(
            type = PushSystemType.UNKNOWN,
            rawType = "session_revoked",
            targetDeviceId = json.get("device_id")?.takeIf { it.isJsonPrimitive }?.asString,
            targetUserId = json.get("user_id")?.takeIf { it.isJsonPrimitive }?.asString,
        ))
    }

    private fun deliver(appContext: Context, system: SystemPushPayload) {
        val ep = EntryPointAccessors.fromApplication(appContext, ParentPushPayloadHandler.PayloadEntryPoint::class.java)
        ParentPushSystemEventDelegate(
            context = appContext,
            contactInboxState = ep.contactInboxState(),
            tokenManager = ep.tokenManager(),
            userSessionWiper = ep.userSessionWiper(),
            log = ep.logCollector(),
        ).onSystemPush(PushEnvelope(title = "", message = "", priority = 0, system = system), system)
    }
}
