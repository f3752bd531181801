/*
 * Keeps recent push ids in insertion order under a lock, rejecting repeats and evicting the oldest
 * once the count passes maxSize.
 */
package ru.selnenor.push.core

class PushDedupeTracker(
    private val maxSize: Int = 200,
) {
    private val seenIds = LinkedHashSet<String>()

    @Synchronized
    fun markIfNew(rawId: String?): Boolean {
        val id = rawId?.trim().orEmpty()
        // Null or blank ids always pass as new and are never recorded.
        if (id.isEmpty()) return true
        if (!seenIds.add(id)) return false
        while (seenIds.size > maxSize) {
            val iterator = seenIds.iterator()
            iterator.next()
            iterator.remove()
        }
        return true
    }
}
