/*
 * Maps the two wire strings to enum values, ignoring case and surrounding whitespace.
 */
package ru.selnenor.push.core

enum class PushAppVariant(val wireName: String) {
    PARENT("parent"),
    CHILD("child");

    companion object {
        fun fromWireName(value: String?): PushAppVariant? {
            // " Child " yields CHILD; null or unknown text yields null.
            val normalized = value?.trim()?.lowercase()
            return entries.firstOrNull { it.wireName == normalized }
        }
    }
}
