/*
 * Page of GifItem entries plus a nullable nextPos; both default to null.
 */
package ru.selnenor.chat.core.model

data class GifPage(
    val items: List<GifItem>? = null,
    val nextPos: Int? = null,
)
