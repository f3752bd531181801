package ru.selnenor.push.core

/**
 * The `selnenor_media_reupload` extras section: the server asks this device to upload the media
 * of [messageId] again.
 */
data class MediaReuploadPushPayload(
    val messageId: String,
)
