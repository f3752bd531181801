/*
 * Either a single callee with a name or a group room with a title, and both carry a call type and
 * a room id.
 */
package ru.selnenor.call.ui

sealed interface CallReturnTarget {
    data class OneToOne(
        val calleeId: String,
        val calleeName: String,
        val callType: String,
        val roomId: String
    ) : CallReturnTarget

    data class Group(
        val roomId: String,
        val roomTitle: String,
        val callType: String
    ) : CallReturnTarget
}
