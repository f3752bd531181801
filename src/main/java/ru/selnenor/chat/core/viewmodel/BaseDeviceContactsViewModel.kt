/*
 * Holds device-contacts screen state in a StateFlow: the permission result, the search text, a
 * loading flag and the phone contacts read from the system contacts provider. A granted permission
 * with a resolver starts a background load. The load reads phone rows sorted by name, strips
 * numbers to digits and plus, drops repeated name/number pairs, then publishes the list and clears
 * loading. filteredContacts applies the stored query on every read, so callers must read it again
 * after the query or the contacts change.
 */
package ru.selnenor.chat.core.viewmodel

import android.content.ContentResolver
import android.provider.ContactsContract
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

open class BaseDeviceContactsViewModel(
    private val logger: (level: String, message: String, serverSync: Boolean) -> Unit = { _, _, _ -> }
) : ViewModel() {

    private val _uiState = MutableStateFlow(DeviceContactsUiState())
    val uiState: StateFlow<DeviceContactsUiState> = _uiState

    // No call in this class passes serverSync, so it is always false here.
    private fun log(level: String, message: String, serverSync: Boolean = false) {
        logger(level, message, serverSync)
    }

    // permissionGranted is updated even when contacts cannot be loaded because the resolver is null.
    fun onPermissionResult(granted: Boolean, contentResolver: ContentResolver?) {
        _uiState.update { it.copy(permissionGranted = granted) }
        if (granted && contentResolver != null) {
            loadDeviceContacts(contentResolver)
        }
    }

    fun onSearchChanged(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
    }

    fun loadDeviceContacts(contentResolver: ContentResolver) {
        viewModelScope.launch(Dispatchers.IO) {
            // The flag is set inside the IO coroutine, not before launch. Overlapping loads run
            // independently, and whichever finishes last sets the contacts.
            _uiState.update { it.copy(isLoading = true) }
            log("i", "event=device_contacts_load_start")

            val contacts = mutableListOf<DeviceContact>()
            val seen = mutableSetOf<String>()

            try {
                val projection = arrayOf(
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
                )
                val sortOrder = "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC"
                val cursor = contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projection,
                    null,
                    null,
                    sortOrder
                )
                // A null cursor leaves the list empty, yet success is still logged with count=0.
                cursor?.use { c ->
                    val idCol = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
                    val nameCol = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                    val numberCol = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    while (c.moveToNext()) {
                        // Rows missing an id, name or number are skipped.
                        val id = c.getString(idCol) ?: continue
                        val name = c.getString(nameCol) ?: continue
                        val number = c.getString(numberCol) ?: continue
                        // For example, "+7 (912) 555-01-02" becomes "+79125550102".
                        val cleanNumber = number.replace(Regex("[^0-9+]"), "")
                        // Skip duplicate name/number pairs
                        val key = "$name|$cleanNumber"
                        // Matching on the cleaned number merges differently formatted copies. The
                        // first row in name order keeps its id.
                        if (seen.add(key)) {
                            contacts.add(DeviceContact(id = id, name = name, phone = cleanNumber))
                        }
                    }
                }
                log("i", "event=device_contacts_load_success count=${contacts.size}")
            } catch (e: Exception) {
                // Rows gathered before the exception are still published below, and isLoading is
                // cleared either way.
                log("e", "event=device_contacts_load_failed message=${e.message}")
            }

            _uiState.update {
                it.copy(
                    contacts = contacts,
                    isLoading = false
                )
            }
        }
    }

    /** Contacts matching the current search, read from the state at each access. */
    val filteredContacts: List<DeviceContact>
        get() {
            // The query is lowercased for name matching, but phone matching uses it as typed. So "
            // 912 555" finds nothing in "+79125550102", because the inner space remains.
            val query = _uiState.value.searchQuery.lowercase().trim()
            return if (query.isEmpty()) _uiState.value.contacts
            else _uiState.value.contacts.filter { contact ->
                contact.name.lowercase().contains(query) || contact.phone.contains(query)
            }
        }

}
