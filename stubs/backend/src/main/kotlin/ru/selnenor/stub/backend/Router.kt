/*
 * Backend stand-in (stubs/backend), not the product's server: path routing.
 */
package ru.selnenor.stub.backend

import okhttp3.mockwebserver.MockResponse

/**
 * Maps a method and path pattern (`chat/rooms/{roomId}/messages`) to a handler. When several
 * patterns fit, the one with the most literal segments wins.
 */
class Router {
    /** One registered route. */
    class Route(val method: String, val parts: List<String>, val auth: Boolean, val handler: (HttpCall) -> MockResponse) {
        val literals = parts.count { !it.startsWith("{") }
    }

    private val routes = ArrayList<Route>()

    fun add(method: String, pattern: String, auth: Boolean = true, handler: (HttpCall) -> MockResponse) {
        routes += Route(method, pattern.trim('/').split('/').filter { it.isNotEmpty() }, auth, handler)
    }

    fun get(pattern: String, auth: Boolean = true, handler: (HttpCall) -> MockResponse) = add("GET", pattern, auth, handler)
    fun post(pattern: String, auth: Boolean = true, handler: (HttpCall) -> MockResponse) = add("POST", pattern, auth, handler)
    fun put(pattern: String, auth: Boolean = true, handler: (HttpCall) -> MockResponse) = add("PUT", pattern, auth, handler)
    fun patch(pattern: String, auth: Boolean = true, handler: (HttpCall) -> MockResponse) = add("PATCH", pattern, auth, handler)
    fun delete(pattern: String, auth: Boolean = true, handler: (HttpCall) -> MockResponse) = add("DELETE", pattern, auth, handler)

    /** The route and its path parameters; HEAD falls back to GET routes. */
    fun match(method: String, segments: List<String>): Pair<Route, Map<String, String>>? {
        val wanted = if (method == "HEAD") "GET" else method
        return routes.asSequence()
            .filter { it.method == wanted && fits(it, segments) }
            .maxByOrNull { it.literals }
            ?.let { r -> r to r.parts.zip(segments).filter { it.first.startsWith("{") }.associate { it.first.trim('{', '}') to it.second } }
    }

    /** True when some route has this path with another method (the server answers 405). */
    fun knowsPath(segments: List<String>): Boolean = routes.any { fits(it, segments) }

    private fun fits(r: Route, segments: List<String>): Boolean =
        r.parts.size == segments.size && r.parts.indices.all { i -> r.parts[i].startsWith("{") || r.parts[i] == segments[i] }
}
