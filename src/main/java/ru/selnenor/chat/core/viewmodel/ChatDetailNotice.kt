/*
 * Defines the closed set of notices the chat detail screen can raise, covering send, schedule,
 * avatar, role, pin and translation failures. Because the interface is sealed, a `when` over it
 * can be exhaustive, so adding a variant forces every such `when` to handle it.
 */
package ru.selnenor.chat.core.viewmodel

/** События чат-экрана. */
sealed interface ChatDetailNotice {
    /**
     * Payload-free variants are `data object` singletons: each has one instance and a `toString`
     * equal to its name, so a handler chooses its response from the type alone.
     */
    data object VoiceSendFailed : ChatDetailNotice
    data object VideoNoteSendFailed : ChatDetailNotice
    data object FilePrepareFailed : ChatDetailNotice
    data object FileSendFailed : ChatDetailNotice
    data object LastAdminRoleBlocked : ChatDetailNotice
    data object VoiceNotAllowed : ChatDetailNotice
    data object CameraUnavailable : ChatDetailNotice
    data object VideoNoteNotAllowed : ChatDetailNotice
    data object TranslateFailed : ChatDetailNotice
    data object TranscribeFailed : ChatDetailNotice
    data object PinFailed : ChatDetailNotice
    data object UnpinFailed : ChatDetailNotice
    data object AvatarTooLarge : ChatDetailNotice
    data object AvatarNotImage : ChatDetailNotice
    data object AvatarUploadFailed : ChatDetailNotice
    data object AvatarDeleteFailed : ChatDetailNotice
    data object RoleChangeFailed : ChatDetailNotice
    /**
     * Only this variant and `Raw` carry data. Value equality means two notices with the same
     * limit, media type and premium flag compare equal.
     */
    data class FileTooLarge(val limitMb: Long, val mediaType: String, val isPremium: Boolean) : ChatDetailNotice
    data object AlbumPrepareFailed : ChatDetailNotice
    data object AlbumSendFailed : ChatDetailNotice
    data object GifLoadFailed : ChatDetailNotice
    data object StickerSendFailed : ChatDetailNotice
    data object FileUnavailable : ChatDetailNotice
    data object VideoNoteUnavailable : ChatDetailNotice
    data object MessageNotSent : ChatDetailNotice
    data object ScheduleNoAccess : ChatDetailNotice
    data object ScheduleSingleFileOnly : ChatDetailNotice
    data object ScheduleTextEmpty : ChatDetailNotice
    data object SchedulePastTime : ChatDetailNotice
    data object ScheduleMessageFailed : ChatDetailNotice
    data object RoomInfoSaveFailed : ChatDetailNotice
    data object NetworkError : ChatDetailNotice

    /**
     * Holds a free-form message string instead of a fixed kind.
     */
    data class Raw(val message: String) : ChatDetailNotice
    data object ScheduleFileTooLarge : ChatDetailNotice
    data object ScheduleFileNotReady : ChatDetailNotice
    data object ScheduleAttachmentFailed : ChatDetailNotice
}
