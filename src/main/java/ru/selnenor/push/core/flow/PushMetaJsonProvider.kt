/*
 * Single-method interface, usable as a lambda, that builds optional metadata JSON.
 */
package ru.selnenor.push.core.flow

fun interface PushMetaJsonProvider {
    fun build(): String?
}
