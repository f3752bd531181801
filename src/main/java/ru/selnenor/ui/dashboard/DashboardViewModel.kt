/*
 * Keeps the dashboard screen state in a StateFlow and loads the children list from
 * FamilyRepository. Each successful list is also saved as JSON in SharedPreferences, so a later
 * failed load can show it with isOffline set. A local broadcast with action
 * ru.selnenor.REFRESH_CHILDREN triggers the same reload; the receiver is registered in init and
 * removed in onCleared. PIN changes report through pinChangeResult until the UI clears it.
 */
package ru.selnenor.ui.dashboard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.selnenor.data.model.Child
import ru.selnenor.data.repository.FamilyRepository

@HiltViewModel
class DashboardViewModel @Inject constructor(
    private val familyRepository: FamilyRepository,
    @ApplicationContext private val context: Context
) : ViewModel() {

    private val _uiState = MutableStateFlow(DashboardUiState())
    val uiState: StateFlow<DashboardUiState> = _uiState

    private val gson = Gson()
    /**
     * The cache is stored in app-private preferences, so it outlasts this ViewModel and app
     * restarts.
     */
    private val prefs = context.getSharedPreferences("offline_cache", Context.MODE_PRIVATE)

    // Рецивер: перезагружает список детей по сигналу REFRESH_CHILDREN
    private val refreshReceiver = object : BroadcastReceiver() {
        // The child_name extra is only logged; every broadcast reloads the full list.
        override fun onReceive(ctx: Context, intent: Intent) {
            Log.d("DashboardVM", "📡 Received REFRESH_CHILDREN broadcast — reloading...")
            val childName = intent.getStringExtra("child_name")
            Log.d("DashboardVM", "👶 New child linked: ${childName ?: ""}")
            loadChildren()
        }
    }

    init {
        // Loading starts before the receiver is registered, so a broadcast during this first load
        // starts a parallel load, and whichever finishes last sets the state.
        loadChildren()
        // Подписываемся на сигнал обновления списка детей
        LocalBroadcastManager.getInstance(context)
            .registerReceiver(refreshReceiver, IntentFilter("ru.selnenor.REFRESH_CHILDREN"))
    }

    override fun onCleared() {
        super.onCleared()
        LocalBroadcastManager.getInstance(context)
            .unregisterReceiver(refreshReceiver)
    }

    fun loadChildren() {
        viewModelScope.launch {
            // Clearing error and isOffline stops an old banner from surviving a retry, while the
            // previous children stay visible during loading.
            _uiState.value = _uiState.value.copy(isLoading = true, isOffline = false, error = null)
            val result = familyRepository.getChildren()
            if (result.isSuccess) {
                // A success without a value becomes an empty list, which is cached and replaces
                // the earlier list.
                val children = result.getOrNull() ?: emptyList()
                prefs.edit().putString("cache_children", gson.toJson(children)).apply()
                _uiState.value = _uiState.value.copy(children = children, isLoading = false)
            } else {
                // Falls back to the last successful list only on failure; isOffline marks it as
                // possibly stale.
                val cached = loadChildrenFromCache()
                if (cached != null) {
                    _uiState.value = _uiState.value.copy(children = cached, isLoading = false, isOffline = true)
                } else {
                    // With no cache, children keeps its old value and error gets the exception
                    // message, which may be null.
                    _uiState.value = _uiState.value.copy(isLoading = false, error = result.exceptionOrNull()?.message)
                }
            }
        }
    }

    fun changePinForChild(childId: String, pin: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(pinChangeResult = PinChangeResult.Loading)
            val result = familyRepository.changePinForChild(childId, pin)
            if (result.isSuccess) {
                _uiState.value = _uiState.value.copy(pinChangeResult = PinChangeResult.Success)
            } else {
                _uiState.value = _uiState.value.copy(
                    pinChangeResult = PinChangeResult.Error(result.exceptionOrNull()?.message)
                )
            }
        }
    }

    /**
     * Null is the idle state between requests.
     */
    fun clearPinChangeResult() {
        _uiState.value = _uiState.value.copy(pinChangeResult = null)
    }

    private fun loadChildrenFromCache(): List<Child>? {
        // A missing key gives null, and so does malformed JSON through the catch, so loadChildren
        // then reports the network error instead.
        val json = prefs.getString("cache_children", null) ?: return null
        return try {
            val type = object : TypeToken<List<Child>>() {}.type
            gson.fromJson(json, type)
        } catch (e: Exception) { null }
    }
}
