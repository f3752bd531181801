/*
 * Keeps the list of active contacts for the chats UI. It first fills the list from the
 * repository's cache when the view model is built, then replaces it with the result of a fetch.
 * The constructor gives the base class a logger lambda that maps short level codes to LogCollector
 * calls. Every level except "d" also passes a Y/N collection flag, and unknown codes are ignored.
 * Refreshes run in viewModelScope, and a flag lets only one fetch run at a time.
 */
package ru.selnenor.ui.chats

import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import ru.selnenor.chat.core.viewmodel.BaseDeviceContactsViewModel
import ru.selnenor.data.model.ContactSummary
import ru.selnenor.data.repository.ContactRepository
import ru.selnenor.platform.core.logging.LogCollector

@HiltViewModel
class ContactsViewModel
@Inject
constructor(
    private val log: LogCollector,    private val contactRepository: ContactRepository,
) :
    BaseDeviceContactsViewModel(
        logger = { level, message, needLogCollect ->
            val withFlag = if (needLogCollect) "Y" else "N"
            when (level) {
                "d" -> log.d(TAG, message)
                "i" -> log.i(TAG, message, withFlag)
                "w" -> log.w(TAG, message, withFlag)
                "e" -> log.e(TAG, message, withFlag)
                "iNow" -> log.iNow(TAG, message, withFlag)
            }
        },
    ) {
    private val _appContacts = MutableStateFlow<List<ContactSummary>>(emptyList())
    val appContacts: StateFlow<List<ContactSummary>> = _appContacts
    private var refreshInFlight = false

    init {
        log.iNow(
            TAG,
            "event=contacts_vm_init build_marker=2026-07-24-u10-r1",
            "Y",
        )
        // Cached contacts, if present, appear at once with the same active-only filter the refresh
        // uses, so the list is not empty while the first fetch runs.
        contactRepository.cachedContacts()?.let { cached ->
            _appContacts.value = cached.filter { it.state == "active" }
        }
        refreshAppContacts("init")
    }

    fun refreshAppContacts(source: String = "manual") {
        // A call made while a fetch is pending returns without queuing anything. For example, a
        // manual refresh started before the init refresh finishes causes no second fetch.
        if (refreshInFlight) return
        refreshInFlight = true
        viewModelScope.launch {
            val result = contactRepository.getContacts()
            // The flag is cleared before the result is examined, so it is reset on success and on
            // a failed Result alike.
            refreshInFlight = false
            if (result.isSuccess) {
                // A successful result holding null becomes an empty list, and only contacts whose
                // state is exactly "active" are published.
                val activeList = result.getOrNull().orEmpty().filter { it.state == "active" }
                _appContacts.value = activeList
                log.iNow(
                    TAG,
                    "event=app_contacts_refresh_success source=$source count=${activeList.size}",
                    "Y",
                )
            } else {
                // On failure the list already shown, whether cached or from an earlier fetch,
                // stays unchanged.
                log.w(
                    TAG,
                    "event=app_contacts_refresh_failed source=$source message=${result.exceptionOrNull()?.message}",
                    "Y",
                )
            }
        }
    }

    companion object {
        private const val TAG = "ContactsVM"
        const val DOWNLOAD_LINK = "https://messenger.example/download"
    }
}
