/*
 * Turns a chat-detail notice into the text shown to the user. Raw notices pass their own message
 * through unchanged. File-size notices choose between two upsell texts and a generic one, filling
 * in the megabyte limit. Every other notice maps to one fixed string resource. Because it calls
 * stringResource, it must run inside composition, and it reads strings for the current
 * configuration.
 */
package ru.selnenor.chat.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.chat.core.viewmodel.ChatDetailNotice
import ru.selnenor.chat.ui.R

/**
 * Локализованный текст [ChatDetailNotice].
 */
@Composable
fun chatDetailNoticeText(notice: ChatDetailNotice): String = when (notice) {
    is ChatDetailNotice.Raw -> notice.message
    is ChatDetailNotice.FileTooLarge -> when {
        // Upsell wording applies only to non-premium users and only to video or voice. mediaType
        // is lower-cased first, so "Video" also matches. Example: isPremium false, mediaType
        // "VIDEO" and limitMb 50 give the video upsell text with 50. isPremium true with the same
        // values falls to the generic text.
        !notice.isPremium && notice.mediaType.lowercase() == "video" ->
            stringResource(R.string.chat_err_file_too_large_video_upsell, notice.limitMb)
        // Any other media type, such as an image, takes the generic branch even for non-premium
        // users.
        !notice.isPremium && notice.mediaType.lowercase() == "voice" ->
            stringResource(R.string.chat_err_file_too_large_voice_upsell, notice.limitMb)
        else -> stringResource(R.string.chat_err_file_too_large, notice.limitMb)
    }
    // From here on, the branches have no is check, so the notice is matched by equality with each
    // listed value, and its text takes no format arguments.
    ChatDetailNotice.MessageNotSent -> stringResource(R.string.chat_err_message_not_sent)
    ChatDetailNotice.GifLoadFailed -> stringResource(R.string.chat_err_gif_load)
    ChatDetailNotice.StickerSendFailed -> stringResource(R.string.chat_err_sticker_send)
    ChatDetailNotice.FilePrepareFailed -> stringResource(R.string.chat_err_file_prepare)
    ChatDetailNotice.FileSendFailed -> stringResource(R.string.chat_err_file_send)
    ChatDetailNotice.AlbumPrepareFailed -> stringResource(R.string.chat_err_album_prepare)
    ChatDetailNotice.AlbumSendFailed -> stringResource(R.string.chat_err_album_send)
    ChatDetailNotice.VoiceNotAllowed -> stringResource(R.string.chat_err_voice_not_allowed)
    ChatDetailNotice.VoiceSendFailed -> stringResource(R.string.chat_err_voice_send)
    ChatDetailNotice.VideoNoteNotAllowed -> stringResource(R.string.chat_err_video_note_not_allowed)
    ChatDetailNotice.VideoNoteSendFailed -> stringResource(R.string.chat_err_video_note_send)
    ChatDetailNotice.FileUnavailable -> stringResource(R.string.chat_err_file_unavailable)
    ChatDetailNotice.VideoNoteUnavailable -> stringResource(R.string.chat_err_video_note_unavailable)
    ChatDetailNotice.CameraUnavailable -> stringResource(R.string.chat_err_camera_unavailable)
    ChatDetailNotice.TranslateFailed -> stringResource(R.string.chat_err_translate)
    ChatDetailNotice.TranscribeFailed -> stringResource(R.string.chat_err_transcribe)
    ChatDetailNotice.LastAdminRoleBlocked -> stringResource(R.string.chat_err_last_admin_role)
    ChatDetailNotice.RoleChangeFailed -> stringResource(R.string.chat_err_role_change)
    ChatDetailNotice.PinFailed -> stringResource(R.string.chat_err_pin)
    ChatDetailNotice.UnpinFailed -> stringResource(R.string.chat_err_unpin)
    ChatDetailNotice.RoomInfoSaveFailed -> stringResource(R.string.chat_err_room_info_save)
    ChatDetailNotice.AvatarNotImage -> stringResource(R.string.chat_err_avatar_not_image)
    ChatDetailNotice.AvatarTooLarge -> stringResource(R.string.chat_err_avatar_too_large)
    ChatDetailNotice.AvatarUploadFailed -> stringResource(R.string.chat_err_avatar_upload)
    ChatDetailNotice.AvatarDeleteFailed -> stringResource(R.string.chat_err_avatar_delete)
    ChatDetailNotice.ScheduleSingleFileOnly -> stringResource(R.string.chat_err_schedule_single_file)
    ChatDetailNotice.SchedulePastTime -> stringResource(R.string.chat_err_schedule_past_time)
    ChatDetailNotice.ScheduleNoAccess -> stringResource(R.string.chat_err_schedule_no_access)
    ChatDetailNotice.ScheduleFileTooLarge -> stringResource(R.string.chat_err_schedule_file_too_large)
    ChatDetailNotice.ScheduleAttachmentFailed -> stringResource(R.string.chat_err_schedule_attachment)
    ChatDetailNotice.ScheduleMessageFailed -> stringResource(R.string.chat_err_schedule_message)
    ChatDetailNotice.ScheduleTextEmpty -> stringResource(R.string.chat_err_schedule_text_empty)
    ChatDetailNotice.ScheduleFileNotReady -> stringResource(R.string.chat_err_schedule_file_not_ready)
    // The when has no else branch, so the compiler requires a branch for every notice variant.
    // Adding a variant breaks the build until it is mapped here.
    ChatDetailNotice.NetworkError -> stringResource(R.string.chat_err_network)
}
