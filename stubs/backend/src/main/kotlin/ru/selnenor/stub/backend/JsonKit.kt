/*
 * Backend stand-in (stubs/backend), not the product's server: JSON building and reading.
 */
package ru.selnenor.stub.backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.time.Instant

/**
 * Builds JSON trees from Kotlin values and parses bodies. Everything sent goes through [toText],
 * which leaves null fields out (the app's org.json readers would take a JSON null for "null").
 * The JSON names used across the stand-in are the app's `@SerializedName` values.
 */
object JsonKit {
    val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    fun obj(vararg pairs: Pair<String, Any?>): JsonObject {
        val o = JsonObject()
        for ((k, v) in pairs) o.add(k, el(v))
        return o
    }

    fun arr(items: Iterable<Any?>): JsonArray = JsonArray().also { a -> items.forEach { a.add(el(it)) } }

    fun el(v: Any?): JsonElement = when (v) {
        null -> JsonNull.INSTANCE
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Instant -> JsonPrimitive(v.toString())
        is Map<*, *> -> JsonObject().also { o -> v.forEach { (k, x) -> o.add(k.toString(), el(x)) } }
        is Iterable<*> -> arr(v)
        is Array<*> -> arr(v.asIterable())
        else -> JsonPrimitive(v.toString())
    }

    fun parse(text: String): JsonElement? = runCatching { JsonParser.parseString(text) }.getOrNull()

    fun toText(v: Any?): String = gson.toJson(el(v))
}

fun JsonObject.str(key: String): String? =
    get(key)?.takeIf { it.isJsonPrimitive }?.asString

fun JsonObject.bool(key: String): Boolean? =
    get(key)?.takeIf { it.isJsonPrimitive }?.let { e ->
        val p = e.asJsonPrimitive
        if (p.isBoolean) p.asBoolean else p.asString.lowercase().let { it == "true" || it == "1" }
    }

fun JsonObject.long(key: String): Long? =
    get(key)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asLong }.getOrNull() }

fun JsonObject.int(key: String): Int? = long(key)?.toInt()

fun JsonObject.double(key: String): Double? =
    get(key)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asDouble }.getOrNull() }

fun JsonObject.strList(key: String): List<String>? =
    get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { e -> e.takeIf { it.isJsonPrimitive }?.asString }

fun JsonObject.objOrNull(key: String): JsonObject? = get(key)?.takeIf { it.isJsonObject }?.asJsonObject
