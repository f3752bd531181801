/*
 * Wraps the contact HTTP API in suspend calls that return Result instead of throwing, and turns
 * every unsuccessful response into a ContactActionException through mapErrorCode. The unfiltered
 * contact list is stored as JSON in a private SharedPreferences file. getContacts writes that copy
 * after each successful unfiltered fetch and reads it back when the server fails or the call
 * throws. The request actions share executeAction, which needs the changed request in the response
 * body to count as success. Exceptions are logged and returned as failures rather than rethrown.
 */
package ru.selnenor.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Response
import ru.selnenor.data.api.ContactApi
import ru.selnenor.data.model.ContactActionResponse
import ru.selnenor.data.model.ContactApiErrorResponse
import ru.selnenor.data.model.ContactRequestActionResponse
import ru.selnenor.data.model.ContactRequestSummary
import ru.selnenor.data.model.ContactRequestsResponse
import ru.selnenor.data.model.ContactSummary
import ru.selnenor.data.model.ContactsResponse
import ru.selnenor.data.model.CreateContactRequestRequest
import ru.selnenor.data.model.GuardianContactRequestsResponse

@Singleton
class ContactRepository @Inject constructor(
    private val api: ContactApi,
    @ApplicationContext private val context: Context
) {
    /**
     * One Gson instance serves both error-body parsing and the contacts cache.
     */
    private val gson = Gson()
    /**
     * The cache file holds a single key, "contacts", written by persistContactsCache and read by
     * loadContactsCache.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)

    /**
     * Only calls with both search and role null read or write the cache, while sort is ignored by
     * that check. So getContacts() on an HTTP 500 with a stored list returns that list as success.
     * getContacts(search = "an") on the same 500 returns the mapped failure.
     */
    suspend fun getContacts(search: String? = null, role: String? = null, sort: String = "name_asc"): Result<List<ContactSummary>> {
        return try {
            val response = api.getContacts(search, role, sort)
            // A 2xx response with a null body is treated like an error status and falls through to
            // the cache or failure branch.
            if (response.isSuccessful && response.body() != null) {
                val list = response.body()!!.contacts
                if (search == null && role == null) {
                    persistContactsCache(list)
                    Log.i(TAG, "getContacts: cached ${list.size} contacts")
                }
                Result.success(list)
            } else {
                val cached = loadContactsCache()
                if (cached != null && search == null && role == null) {
                    Log.i(TAG, "getContacts: using cache, cached count=${cached.size}")
                    Result.success(cached)
                } else {
                    // With no usable cache, the failure carries the typed error built from the
                    // response status and error body.
                    Result.failure(mapErrorCode(response))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "getContacts error search=$search role=$role sort=$sort", e)
            val cached = loadContactsCache()
            if (cached != null && search == null && role == null) {
                Log.i(TAG, "getContacts: using cache due to exception, cached count=${cached.size}")
                Result.success(cached)
            } else {
                Result.failure(e)
            }
        }
    }

    /**
     * Reads the stored list without touching the network. Returns null if nothing was ever stored
     * or the stored JSON cannot be parsed.
     */
    fun cachedContacts(): List<ContactSummary>? = loadContactsCache()

    suspend fun getContactRequests(): Result<ContactRequestsResponse> {
        return try {
            val response = api.getContactRequests()
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                Result.failure(mapErrorCode(response))
            }
        } catch (e: Exception) {
            Log.e(TAG, "getContactRequests error", e)
            Result.failure(e)
        }
    }

    suspend fun getGuardianContactRequests(): Result<GuardianContactRequestsResponse> {
        return try {
            val response = api.getGuardianContactRequests()
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                Result.failure(mapErrorCode(response))
            }
        } catch (e: Exception) {
            Log.e(TAG, "getGuardianContactRequests error", e)
            Result.failure(e)
        }
    }

    /**
     * When no message is given, an empty string is still sent in the request body rather than
     * omitted.
     */
    suspend fun createRequest(targetUserId: String, requestMessage: String = ""): Result<ContactRequestSummary> {
        return try {
            val response = api.createContactRequest(CreateContactRequestRequest(targetUserId, requestMessage))
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                Result.failure(mapErrorCode(response))
            }
        } catch (e: Exception) {
            Log.e(TAG, "createRequest error targetUserId=$targetUserId", e)
            Result.failure(e)
        }
    }

    /**
     * The action name passed to executeAction only labels the log line. The request id appears in
     * the log and in the API call.
     */
    suspend fun approveRequest(requestId: String): Result<ContactRequestSummary> = executeAction("approveRequest", requestId) { api.approveContactRequest(requestId) }
    suspend fun declineRequest(requestId: String): Result<ContactRequestSummary> = executeAction("declineRequest", requestId) { api.declineContactRequest(requestId) }
    suspend fun cancelRequest(requestId: String): Result<ContactRequestSummary> = executeAction("cancelRequest", requestId) { api.cancelContactRequest(requestId) }

    suspend fun approveGuardianRequest(requestId: String): Result<ContactRequestSummary> = executeAction("approveGuardianRequest", requestId) { api.approveGuardianContactRequest(requestId) }
    suspend fun declineGuardianRequest(requestId: String): Result<ContactRequestSummary> = executeAction("declineGuardianRequest", requestId) { api.declineGuardianContactRequest(requestId) }

    /**
     * Success requires a non-null contact in the body. A 200 without one goes through
     * mapErrorCode: errorBody is null there, so the error code is empty and status 200 maps to
     * SERVER.
     */
    suspend fun removeContact(contactId: String): Result<ContactSummary> {
        return try {
            val response = api.removeContact(contactId)
            if (response.isSuccessful && response.body()?.contact != null) {
                Result.success(response.body()!!.contact!!)
            } else {
                Result.failure(mapErrorCode(response))
            }
        } catch (e: Exception) {
            Log.e(TAG, "removeContact error contactId=$contactId", e)
            Result.failure(e)
        }
    }

    /**
     * Shared by all five request actions. A response counts as success only if it is successful
     * and its body carries a non-null request.
     */
    private suspend fun executeAction(action: String, requestId: String, call: suspend () -> Response<ContactRequestActionResponse>): Result<ContactRequestSummary> {
        return try {
            val response = call()
            if (response.isSuccessful && response.body()?.request != null) {
                Result.success(response.body()!!.request!!)
            } else {
                Result.failure(mapErrorCode(response))
            }
        } catch (e: Exception) {
            Log.e(TAG, "$action error requestId=$requestId", e)
            Result.failure(e)
        }
    }

    /**
     * The error field of the JSON error body wins over the HTTP status. For example, 409 with
     * {"error":"already_pending"} gives ALREADY_PENDING, while 409 with no body gives
     * INVALID_STATE. Reading errorBody consumes its stream, so each response is mapped at most
     * once.
     */
    @Throws(IOException::class)
    private fun mapErrorCode(response: Response<*>): ContactActionException {
        val body = response.errorBody()?.string().orEmpty()
        val code = response.code()
        // Unparsable JSON, an empty body or a missing error field all become an empty string,
        // which sends control to the status-based branch.
        val errorCode = runCatching { gson.fromJson(body, ContactApiErrorResponse::class.java)?.error }.getOrNull().orEmpty()
        val typed = when (errorCode) {
            "forbidden" -> ContactErrorCode.FORBIDDEN
            "not_found" -> ContactErrorCode.NOT_FOUND
            "already_pending" -> ContactErrorCode.ALREADY_PENDING
            "already_contact" -> ContactErrorCode.ALREADY_CONTACT
            "invalid_request" -> ContactErrorCode.INVALID_REQUEST
            "invalid_state" -> ContactErrorCode.INVALID_STATE
            // Unknown or missing error code: derive it from the HTTP status
            else -> when (code) {
                401 -> ContactErrorCode.UNAUTHORIZED
                403 -> ContactErrorCode.FORBIDDEN
                404 -> ContactErrorCode.NOT_FOUND
                409 -> ContactErrorCode.INVALID_STATE
                else -> ContactErrorCode.SERVER
            }
        }

        // A blank body is stored as null, not as an empty string.
        return ContactActionException(typed, code, body.ifBlank { null })
    }

    private fun loadContactsCache(): List<ContactSummary>? {
        // A missing key yields null. Corrupt JSON is logged and also yields null, so callers treat
        // both cases as "no cache".
        return prefs.getString("contacts", null)?.let {
            try {
                gson.fromJson<List<ContactSummary>>(it, object : TypeToken<List<ContactSummary>>() {}.type)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load contacts cache", e)
                null
            }
        }
    }

    private fun persistContactsCache(contacts: List<ContactSummary>) {
        try {
            // apply() schedules the write asynchronously. The catch covers failures raised while
            // serializing or queuing the write, and a failed cache write never fails the fetch
            // itself.
            prefs.edit().putString("contacts", gson.toJson(contacts)).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to persist contacts cache", e)
        }
    }

    companion object {
        private const val TAG = "ContactRepo"
        private const val CACHE_PREFS = "contact_cache"
    }
}
