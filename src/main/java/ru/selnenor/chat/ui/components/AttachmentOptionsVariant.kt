package ru.selnenor.chat.ui.components

/**
 * Which action rows the attachment sheet body offers: [Full] lists every way to attach, [Quick]
 * only taking a photo, the gallery and a voice recording.
 */
internal enum class AttachmentOptionsVariant {
    Full,
    Quick,
}
