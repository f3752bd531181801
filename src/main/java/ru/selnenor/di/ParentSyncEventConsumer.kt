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
 * Family events from the chat socket, handled the way the system push of the same type is
 * ([ParentPushSystemEventDelegate]): `child_linked` sends `ru.selnenor.REFRESH_CHILDREN`, so the
 * dashboard and the link-code screen see the new child even when no push arrives.
 */
internal object ParentSyncEventConsumer {
    fun onFamilyEvent(appContext: Context, payload: JsonElement) {
        val json = payload.takeIf { it.isJsonObject }?.asJsonObject ?: return
        val system = SystemPushPayload(
            type = PushSystemType.CHILD_LINKED,
            rawType = PushSystemType.CHILD_LINKED.wireName,
            childId = json.get("child_id")?.takeIf { it.isJsonPrimitive }?.asString,
            childName = json.get("child_name")?.takeIf { it.isJsonPrimitive }?.asString,
        )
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
