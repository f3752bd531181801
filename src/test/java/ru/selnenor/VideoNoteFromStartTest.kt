package ru.selnenor

import android.Manifest
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import ru.selnenor.chat.core.model.CreateGroupRoomRequest
import ru.selnenor.chat.core.model.SendMessageRequest
import ru.selnenor.chat.ui.R as ChatR

/**
 * Video notes from the start: in a group chat opened from the chat list, the mic button is
 * switched to video mode and long-pressed; the camera (the stand-in's front camera) is bound and
 * the app's recorder records until Send stops it. On this host the recording ends there (README,
 * "Left out of the build": MediaCodec's input surface is native, so no frame is encoded).
 */
class VideoNoteFromStartTest : AppFromStart() {
    private fun recorderLogged(event: String) =
        ShadowLog.getLogsForTag("VideoNoteRecorder").any { "event=$event" in it.msg }

    @Test
    fun longPressInVideoModeBindsTheFrontCameraAndRecordsUntilSend() {
        signedIn()
        val vera = otherUser("vera@example.org").chat
        runBlocking {
            val room = vera.createGroupRoom(CreateGroupRoomRequest("Семья", listOf(myUserId()))).body()!!
            vera.sendMessage(room.id, SendMessageRequest(content = "Запиши кружок", clientId = "v1"))
        }
        waitFor("Запиши кружок")
        compose.onNodeWithText("Запиши кружок").performClick()
        waitFor(text(ChatR.string.chat_input_message_hint))
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

        compose.onNodeWithContentDescription(text(ChatR.string.chat_record_voice)).performClick()
        compose.onNodeWithContentDescription(text(ChatR.string.chat_record_video_note)).performTouchInput { longClick() }
        waitFor("0:00 / 1:00")
        eventually { recorderLogged("video_note_camera_bound") && recorderLogged("video_note_record_start") }

        compose.onNodeWithContentDescription(text(ChatR.string.chat_video_note_send)).performClick()
        eventually { recorderLogged("video_note_record_finished") || recorderLogged("video_note_record_dropped") }
    }
}
