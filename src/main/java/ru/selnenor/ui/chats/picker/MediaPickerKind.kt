/*
 * The kind of media a picker is asked for: images or videos.
 */
package ru.selnenor.ui.chats.picker

enum class MediaPickerKind { Image, Video }
