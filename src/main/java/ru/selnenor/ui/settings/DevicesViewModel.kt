/*
 * Backs the devices screen by keeping one immutable DevicesUiState in a StateFlow that the UI
 * observes and that every handler changes only through update. On creation it first announces the
 * current device and then loads the list, which is split into the current device and all others.
 * Revoking one device or all others changes the list before the server answers. A failed request
 * then puts back the removed rows and sets an error that stays visible until clearError is called.
 * Thrown exceptions are always reported as NoNetwork, while a non-successful HTTP response gets a
 * specific error.
 */
package ru.selnenor.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.selnenor.data.api.AnnounceDeviceRequest
import ru.selnenor.data.api.DevicesApi
import ru.selnenor.data.api.androidDeviceModelLabel
import ru.selnenor.platform.core.logging.LogCollector

/**
 * ViewModel экрана «Устройства».
 *
 *  - `revoke` оптимистично убирает устройство из `others` ДО ответа сервера.
 *  - `revokeOthers` оптимистично очищает `others` (кроме current) ДО ответа.
 */
@HiltViewModel
class DevicesViewModel @Inject constructor(
    private val api: DevicesApi,
    private val log: LogCollector,
) : ViewModel() {

    /**
     * All writes go through update, so each change is an atomic copy of the previous state.
     */
    private val _uiState = MutableStateFlow(DevicesUiState())
    val uiState: StateFlow<DevicesUiState> = _uiState.asStateFlow()

    init {
        // Both calls run in order in one coroutine, so the list request starts only after announce
        // has returned, whether it succeeded or failed.
        viewModelScope.launch {
            // При открытии экрана регистрируем текущее устройство
            // (результат используется только для логов), затем грузим список.
            announce()
            refresh()
        }
    }

    /** Загружает список устройств и раскладывает на current + others. */
    fun refresh() {
        viewModelScope.launch {
            runCatching { api.listDevices() }
                .onSuccess { response ->
                    val body = response.body()
                    // A non-2xx status or an empty body becomes LoadFailed with the HTTP code. For
                    // example, a 503 gives LoadFailed(503), and current and others keep their
                    // previous values.
                    if (response.isSuccessful && body != null) {
                        val all = body.devices
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                current = all.firstOrNull { d -> d.is_current },
                                others = all.filter { d -> !d.is_current },
                                error = null,
                            )
                        }
                    } else {
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                error = DevicesError.LoadFailed(response.code()),
                            )
                        }
                    }
                }
                .onFailure { e ->
                    log.w(TAG, "event=devices_list_failed type=${e::class.java.simpleName}")
                    // Any thrown exception is mapped to NoNetwork, whatever its type. The list
                    // already on screen is left in place.
                    _uiState.update {
                        it.copy(isLoading = false, error = DevicesError.NoNetwork)
                    }
                }
        }
    }

    /**
     * Регистрация/обновление текущего устройства. Ошибка только логируется.
     */
    private suspend fun announce() {
        // Only thrown exceptions reach onFailure. A non-successful response is not inspected and
        // goes unlogged.
        runCatching {
            api.announce(
                AnnounceDeviceRequest(
                    device_model = androidDeviceModelLabel(),
                    app_version = "1.2.0"
                )
            )
        }.onFailure { e ->
            // Не превращаем в error: экран продолжает работу.
            log.w(TAG, "event=devices_announce_failed type=${e::class.java.simpleName}")
        }
    }

    /** Отозвать чужое устройство. */
    fun revoke(deviceId: String) {
        // Оптимистично убираем строку и ставим isRevoking=true.
        val before = _uiState.value
        // The snapshot in before is taken first, so it still holds the row being removed and can
        // be used for a rollback.
        _uiState.update { state ->
            state.copy(
                others = state.others.filterNot { it.device_id == deviceId },
                isRevoking = true,
            )
        }
        viewModelScope.launch {
            runCatching { api.revokeDevice(deviceId) }
                .onSuccess { response ->
                    if (response.isSuccessful) {
                        log.iNow(TAG, "event=device_revoked_client device=${deviceId.shortId()}", sendToServer = "Y")
                        // On success the row is already gone, so only the busy flag is cleared.
                        _uiState.update { it.copy(isRevoking = false) }
                    } else {
                        // Worked example: others [A, B], revoke(B) shows [A], and a failed
                        // response gives [A] + [B] = [A, B]. The restored row is always appended
                        // at the end, so its position can change.
                        _uiState.update {
                            // Rollback puts back only the removed row, so any state change made
                            // while the request was in flight (a refresh, another revoke) is kept.
                            it.copy(
                                others = it.others.filterNot { d -> d.device_id == deviceId } +
                                    before.others.filter { d -> d.device_id == deviceId },
                                error = DevicesError.RevokeFailed,
                                isRevoking = false,
                            )
                        }
                    }
                }
                .onFailure {
                    // Same rollback as the failed-response path, but the error shown is NoNetwork.
                    _uiState.update {
                        it.copy(
                            others = it.others.filterNot { d -> d.device_id == deviceId } +
                                before.others.filter { d -> d.device_id == deviceId },
                            error = DevicesError.NoNetwork,
                            isRevoking = false,
                        )
                    }
                }
        }
    }

    /** Отозвать ВСЕ кроме текущего устройства. */
    fun revokeOthers() {
        val before = _uiState.value
        // With no other devices there is nothing to revoke, so no request is sent and the state is
        // not touched.
        if (before.others.isEmpty()) return
        // The current device is kept, because only others is cleared.
        _uiState.update { it.copy(others = emptyList(), isRevoking = true) }
        viewModelScope.launch {
            runCatching { api.revokeOthers() }
                .onSuccess { response ->
                    if (response.isSuccessful) {
                        log.iNow(
                            TAG,
                            "event=devices_revoke_others_client count=${before.others.size}",
                            sendToServer = "Y",
                        )
                        // The logged count comes from the snapshot, because the live list is
                        // already empty.
                        _uiState.update { it.copy(isRevoking = false) }
                    } else {
                        _uiState.update {
                            // Restores the list as it was before the call unless a newer list
                            // arrived in the meantime, and shows the revoke-others error.
                            it.copy(
                                others = if (it.others.isEmpty()) before.others else it.others,
                                error = DevicesError.RevokeOthersFailed,
                                isRevoking = false,
                            )
                        }
                    }
                }
                .onFailure {
                    // If others is still empty, the snapshot list is restored. Otherwise a list
                    // loaded in the meantime is kept and only the error changes.
                    _uiState.update {
                        it.copy(
                            others = if (it.others.isEmpty()) before.others else it.others,
                            error = DevicesError.NoNetwork,
                            isRevoking = false,
                        )
                    }
                }
        }
    }

    /** Сбрасывает видимую ошибку. */
    fun clearError() {
        // Only the error field is reset, and the device lists and flags are left unchanged.
        _uiState.update { it.copy(error = null) }
    }

    /**
     * Logs keep only the first eight characters of the id. For example, "abcdef123456" becomes
     * "abcdef12", and ids of eight characters or fewer are logged whole.
     */
    private fun String.shortId(): String = if (length <= 8) this else substring(0, 8)

    companion object {
        // This tag is shared by every log call in this ViewModel.
        private const val TAG = "DevicesVM"
    }
}
