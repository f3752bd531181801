/*
 * Keeps prefetched children and contact requests in a singleton until a single consumer takes
 * them; consume hands both over and resets them to null.
 */
package ru.selnenor.data.session

import javax.inject.Inject
import javax.inject.Singleton
import ru.selnenor.data.model.Child
import ru.selnenor.data.model.ContactRequestsResponse

@Singleton
class AuthPrefetchHolder @Inject constructor() {
    @Volatile var children: List<Child>? = null
    @Volatile var contactRequests: ContactRequestsResponse? = null

    fun store(children: List<Child>?, contactRequests: ContactRequestsResponse?) {
        this.children = children
        this.contactRequests = contactRequests
    }

    /**
     * After this call isEmpty is true until the next store.
     */
    fun consume(): Pair<List<Child>?, ContactRequestsResponse?> {
        val result = children to contactRequests
        children = null
        contactRequests = null
        return result
    }

    fun isEmpty(): Boolean = children == null && contactRequests == null
}
