/*
 * Backend stand-in (stubs/backend), not the product's server: its log lines.
 */
package ru.selnenor.stub.backend

import java.time.Instant

/**
 * Writes `event=name key=value` lines to standard output; values with spaces or quotes are quoted.
 */
object StubLog {
    /** When false (tests may set it), only lines of [always] events are written. */
    @Volatile var verbose: Boolean = true

    private val always = setOf("auth_code", "auth_magic_link", "backend_stub_started", "backend_stub_stopped")

    fun event(name: String, vararg fields: Pair<String, Any?>) {
        if (!verbose && name !in always) return
        val line = buildString {
            append(Instant.now()).append(" event=").append(name)
            for ((k, v) in fields) append(' ').append(k).append('=').append(quote(v?.toString() ?: ""))
        }
        synchronized(this) { println(line) }
    }

    private fun quote(v: String): String =
        if (v.isEmpty() || v.any { it.isWhitespace() || it == '"' || it == '=' }) {
            "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""
        } else {
            v
        }
}
