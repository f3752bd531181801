/*
 * Backend stand-in (stubs/backend), not the product's server: the generated GIF catalogue.
 */
package ru.selnenor.stub.backend

import com.google.gson.JsonObject

/**
 * A small GIF catalogue made here (no outside provider): one item per keyword, each a real GIF
 * drawn on request at `/gif/files/{id}.gif` (`?size=small` for the preview). `pos` is the 1-based
 * index of the first item; `nextPos` is null on the last page.
 */
object GifCatalog {
    private val keywords = listOf(
        "hello", "bye", "yes", "no", "thanks", "love", "lol", "wow", "sad", "angry",
        "cat", "dog", "party", "dance", "sleep", "coffee", "ok", "clap", "thumbs up", "facepalm",
        "привет", "пока", "спасибо", "да", "нет", "ура", "котик", "сердце",
    )

    private val items = keywords.mapIndexed { i, k -> Triple("g${i + 1}", k, i * 37 + 11) }

    fun trending(pos: Int, limit: Int): JsonObject = page(items, pos, limit)

    fun search(query: String, pos: Int, limit: Int): JsonObject {
        val q = query.trim().lowercase()
        val hits = items.filter { (_, k, _) -> q.isEmpty() || k.contains(q) || q.contains(k) }
        return page(hits, pos, limit)
    }

    /** The GIF bytes of item [id] (null when unknown). */
    fun render(id: String, small: Boolean): ByteArray? {
        val item = items.firstOrNull { it.first == id } ?: return null
        return if (small) MediaImages.gif(item.third, 120, 90) else MediaImages.gif(item.third, 320, 240)
    }

    private fun page(list: List<Triple<String, String, Int>>, pos: Int, limit: Int): JsonObject {
        val from = (pos - 1).coerceAtLeast(0)
        val slice = list.drop(from).take(limit.coerceIn(1, 50))
        val next = from + slice.size
        return JsonKit.obj(
            "items" to slice.map { (id, _, _) ->
                JsonKit.obj("id" to id, "previewUrl" to "/gif/files/$id.gif?size=small", "fullUrl" to "/gif/files/$id.gif", "w" to 320, "h" to 240)
            },
            "nextPos" to if (next < list.size) next + 1 else null,
        )
    }
}
