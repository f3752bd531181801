/*
 * Backend stand-in (stubs/backend), not the product's server: a poll.
 */
package ru.selnenor.stub.backend

/**
 * A poll: options as (id, text) and each voter's chosen option ids.
 */
class PollState(val id: String, val question: String, val allowsMultiple: Boolean, val options: List<Pair<String, String>>) {
    var closed = false
    val votes = LinkedHashMap<String, Set<String>>()

    fun count(optionId: String): Int = votes.values.count { optionId in it }
}
