/*
 * Maps system push type strings to enum values, with UNKNOWN as the fallback for anything
 * unrecognised.
 */
package ru.selnenor.push.core

enum class PushSystemType(val wireName: String) {
    CHILD_LINKED("child_linked"),
    CONTACT_REQUEST_CREATED("contact_request_created"),
    CHILD_CONTACT_REQUEST_CREATED("child_contact_request_created"),
    PIN_CHANGED("pin_changed"),
    UNKNOWN("unknown"),
    ;

    companion object {
        fun fromWireName(value: String?): PushSystemType {
            val normalized = value?.trim()?.lowercase()
            // Input is trimmed and lowercased first, so " PIN_Changed " gives PIN_CHANGED; null,
            // unmatched text and the literal "unknown" all end in UNKNOWN.
            return entries.firstOrNull { it != UNKNOWN && it.wireName == normalized } ?: UNKNOWN
        }
    }
}
