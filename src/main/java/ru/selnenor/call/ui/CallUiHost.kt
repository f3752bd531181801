/*
 * Defines the contract the host app implements so the call UI can reach its signaling, WebRTC,
 * logging, notification settings, launch intents and ICE servers. The group-call members have
 * defaults that report group calls as unavailable or return null or empty results. A host that
 * supports only 1:1 calls therefore needs to implement only the abstract members.
 */
package ru.selnenor.call.ui

import android.content.Context
import android.content.Intent

import livekit.org.webrtc.PeerConnection

import ru.selnenor.call.core.WebRtcManager
import ru.selnenor.call.core.group.GroupCallActiveSnapshot
import ru.selnenor.call.core.group.GroupCallController
import ru.selnenor.call.core.group.GroupCallJoinResult
import ru.selnenor.call.core.logging.CallCoreLogger
import ru.selnenor.call.core.signaling.CallSignalHandler

interface CallUiHost {

    fun signalHandler(): CallSignalHandler

    fun webRtcManager(): WebRtcManager

    val logger: CallCoreLogger

    val incomingCallNotificationId: Int

    val ongoingCallChannelId: String

    val ongoingCallChannelName: String

    val ongoingCallSmallIconRes: Int

    val ongoingCallContentTitle: String

    val incomingAvatarColor: Long

    fun buildAcceptedCallIntent(context: Context, payload: CallLaunchPayload): Intent

    fun buildOngoingCallContentIntent(context: Context): Intent

    /**
     * By default the deep link is ignored and the single-argument overload is used.
     */
    fun buildOngoingCallContentIntent(context: Context, link: OngoingCallDeepLink): Intent = buildOngoingCallContentIntent(context)

    /**
     * By default no room has a pending first contact.
     */
    suspend fun isFirstContactPending(roomId: String): Boolean = false

    val acquireWakeLockWhileRinging: Boolean

    suspend fun fetchIceServers(): List<PeerConnection.IceServer>

    /** True while no activity of the app is visible (the call runs behind another app or a locked screen). */
    fun isBackgrounded(): Boolean

    /** Told every 1:1 call UI change once the call has an id and a live session. */
    fun onCallUiChanged(ui: CallUiState)

    fun groupCallController(): GroupCallController? = null

    /**
     * This is the default notification id for incoming group calls, and hosts may override it.
     */
    val incomingGroupCallNotificationId: Int get() = 7201

    suspend fun startGroupCall(roomId: String, callType: String): GroupCallJoinResult =
        GroupCallJoinResult.Unavailable("group calls not supported by host")

    suspend fun joinGroupCall(roomId: String): GroupCallJoinResult =
        GroupCallJoinResult.Unavailable("group calls not supported by host")

    suspend fun fetchActiveGroupCall(roomId: String): GroupCallActiveSnapshot =
        GroupCallActiveSnapshot(false)

    suspend fun resolveGroupMemberNames(roomId: String): Map<String, String> = emptyMap()

    /**
     * Null means the host offers no intent for joining a group call.
     */
    fun buildJoinGroupCallIntent(context: Context, payload: GroupCallLaunchPayload): Intent? = null
}
