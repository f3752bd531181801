/*
 * Tab keys passed to getRoomMedia and used as map keys.
 */
package ru.selnenor.chat.core.viewmodel

/** Вкладки общих медиа комнаты. */
object SharedMediaTabs {
    const val MEDIA = "media"
    const val FILES = "files"
    const val AUDIO = "audio"
    const val LINKS = "links"
}
