/*
 * Three busy-state constants for calls, carrying no attached data.
 */
package ru.selnenor.push.core

enum class PushCallBusyState {
    IN_THIS_GROUP_CALL,
    IN_CALL,
    RINGING,
}
