/*
 * Holds the privacy settings screen state in one state flow and keeps it in step with the server
 * through AuthApi. Construction starts a fetch of the current settings, and retryLoad repeats that
 * fetch after a failure. Each setter changes its one field in the local state at once. It then
 * hands sendUpdate a request carrying only that field, plus a revert callback that knows the old
 * value. sendUpdate runs the call in viewModelScope and either replaces all six fields with the
 * server's reply or runs the revert and records an error or an upsell flag.
 */
package ru.selnenor.ui.privacy

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.selnenor.data.api.AuthApi
import ru.selnenor.data.api.UpdatePrivacyRequest
import ru.selnenor.platform.core.logging.LogCollector

/** Тег логов событий загрузки/обновления приватности. */
private const val TAG_PRIVACY = "PrivacyVM"

/**
 * PrivacyViewModel — состояние и apply-on-tap-обновление контракта
 * приватности.
 *
 * Паттерн: каждый селектор-тап локально обновляет [PrivacyUiState], затем
 * отправляет запрос обновления только с изменённым полем. При ошибке
 * откатываем локальный стейт к предыдущему значению и (кроме 402)
 * выставляем [PrivacyUiState.error].
 */
@HiltViewModel
class PrivacyViewModel
    @Inject
    constructor(
        private val authApi: AuthApi,
        private val log: LogCollector,
    ) : ViewModel() {
        // The only writable copy of the state. Every method here changes it by copy() on the
        // current value, so fields not named in a call keep their values.
        private val _uiState = MutableStateFlow(PrivacyUiState())
        // Exposed as a read-only StateFlow so screens can observe the state but not write it.
        val uiState: StateFlow<PrivacyUiState> = _uiState

        init {
            // Runs on construction, so the fetch begins before the screen first collects uiState.
            load()
        }

        /**
         * Загрузка настроек на старте, чтобы UI показал реальное состояние,
         * а не дефолты. При ошибке дефолты остаются, в стейт пишется [PrivacyError].
         */
        private fun load() {
            viewModelScope.launch {
                try {
                    val resp = authApi.getMyPrivacy()
                    if (resp.isSuccessful) {
                        // When the body is null, each field falls back on its own: "nobody" for
                        // findableByName and "everybody" for the other five. For example, a null
                        // body gives lastSeen = "everybody" and findableByName = "nobody".
                        val body = resp.body()
                        // isLoaded is set only here, so it stays false after failed attempts until
                        // a load succeeds.
                        _uiState.value =
                            _uiState.value.copy(
                                lastSeen = body?.lastSeen ?: "everybody",
                                calls = body?.calls ?: "everybody",
                                readReceipts = body?.readReceipts ?: "everybody",
                                phone = body?.phone ?: "everybody",
                                voiceMessages = body?.voiceMessages ?: "everybody",
                                findableByName = body?.findableByName ?: "nobody",
                                isLoading = false,
                                isLoaded = true,
                                error = null,
                            )
                    } else {
                        // On an HTTP failure the settings keep their current values, and the error
                        // carries the status code for the screen.
                        log.w(TAG_PRIVACY, "event=privacy_load_failed http=${resp.code()}")
                        _uiState.value =
                            _uiState.value.copy(isLoading = false, error = PrivacyError.LoadFailed(resp.code()))
                    }
                } catch (e: Exception) {
                    // Any thrown exception, such as a network failure, is reported as NetworkLoad,
                    // which has no code.
                    log.w(TAG_PRIVACY, "event=privacy_load_crash err=${e.message}")
                    _uiState.value =
                        _uiState.value.copy(isLoading = false, error = PrivacyError.NetworkLoad)
                }
            }
        }

        /** Retry после ошибки загрузки. */
        fun retryLoad() {
            // Clears the previous error and marks loading before the new fetch, so the screen
            // leaves its error view at once.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            load()
        }

        /** Last seen selector change — apply on tap. */
        fun setLastSeen(value: String) {
            // Captured before the optimistic write. The revert lambda restores this exact value,
            // not whatever the field holds when the reply arrives.
            val previous = _uiState.value.lastSeen
            // Tapping the option that is already selected sends nothing.
            if (previous == value) return
            // Optimistic write. Clearing error also hides a message left by an earlier failed load
            // or save.
            _uiState.value = _uiState.value.copy(lastSeen = value, error = null)
            // Only lastSeen is named in the request, so the other request fields take their
            // defaults. The "last_seen" label is used only in log lines.
            sendUpdate(
                UpdatePrivacyRequest(lastSeen = value),
                field = "last_seen", valueRaw = value,
                onRevert = { _uiState.value = _uiState.value.copy(lastSeen = previous) },
            )
        }

        /** Calls selector change — apply on tap. */
        fun setCalls(value: String) {
            // Same steps as setLastSeen: capture the old value, skip if unchanged, write
            // optimistically, then send only calls.
            val previous = _uiState.value.calls
            if (previous == value) return
            _uiState.value = _uiState.value.copy(calls = value, error = null)
            sendUpdate(
                UpdatePrivacyRequest(calls = value),
                field = "calls", valueRaw = value,
                onRevert = { _uiState.value = _uiState.value.copy(calls = previous) },
            )
        }

        /** Phone-visibility selector change — apply on tap. */
        fun setPhone(value: String) {
            // Same steps as setLastSeen, applied to phone.
            val previous = _uiState.value.phone
            if (previous == value) return
            _uiState.value = _uiState.value.copy(phone = value, error = null)
            sendUpdate(
                UpdatePrivacyRequest(phone = value),
                field = "phone", valueRaw = value,
                onRevert = { _uiState.value = _uiState.value.copy(phone = previous) },
            )
        }

        /** Findable-by-name selector change — apply on tap. */
        fun setFindableByName(value: String) {
            // Same steps as setLastSeen, applied to findableByName.
            val previous = _uiState.value.findableByName
            if (previous == value) return
            _uiState.value = _uiState.value.copy(findableByName = value, error = null)
            sendUpdate(
                UpdatePrivacyRequest(findableByName = value),
                field = "findable_by_name", valueRaw = value,
                onRevert = { _uiState.value = _uiState.value.copy(findableByName = previous) },
            )
        }

        /**
         * Голосовые сообщения — apply on tap. 402 от сервера → откат выбора +
         * флаг [PrivacyUiState.voiceUpsellPending].
         */
        fun setVoice(value: String) {
            // Unlike the three setters above, this one passes onPremiumRequired, so a 402 reply
            // raises voiceUpsellPending after the revert.
            val previous = _uiState.value.voiceMessages
            if (previous == value) return
            _uiState.value = _uiState.value.copy(voiceMessages = value, error = null)
            sendUpdate(
                UpdatePrivacyRequest(voiceMessages = value),
                field = "voice_messages", valueRaw = value,
                onRevert = { _uiState.value = _uiState.value.copy(voiceMessages = previous) },
                onPremiumRequired = { _uiState.value = _uiState.value.copy(voiceUpsellPending = true) },
            )
        }

        /** UI потребил [PrivacyUiState.voiceUpsellPending]. */
        fun consumeVoiceUpsell() {
            // Resets the one-shot flag after the screen reacts to it, so each 402 shows the upsell
            // once. When the flag is already false, nothing is written.
            if (_uiState.value.voiceUpsellPending) {
                _uiState.value = _uiState.value.copy(voiceUpsellPending = false)
            }
        }

        /**
         * Read receipts toggle. `true` → `'nobody'` (не отмечать
         * прочитанным), `false` → `'everybody'`. 402 от сервера → откат выбора +
         * флаг [PrivacyUiState.readReceiptsUpsellPending].
         */
        fun setReadReceiptsHidden(enabled: Boolean) {
            // Maps the toggle to a server value: enabled = true gives "nobody" and false gives
            // "everybody". For example, with "nobody" stored and enabled = true, the method
            // returns early and sends no request.
            val value = if (enabled) "nobody" else "everybody"
            val previous = _uiState.value.readReceipts
            if (previous == value) return
            _uiState.value = _uiState.value.copy(readReceipts = value, error = null)
            // As in setVoice, a 402 reverts the field and sets readReceiptsUpsellPending.
            sendUpdate(
                UpdatePrivacyRequest(readReceipts = value),
                field = "read_receipts", valueRaw = value,
                onRevert = { _uiState.value = _uiState.value.copy(readReceipts = previous) },
                onPremiumRequired = { _uiState.value = _uiState.value.copy(readReceiptsUpsellPending = true) },
            )
        }

        /** UI потребил [PrivacyUiState.readReceiptsUpsellPending]. */
        fun consumeReadReceiptsUpsell() {
            // Same one-shot reset as consumeVoiceUpsell, applied to the read-receipts upsell.
            if (_uiState.value.readReceiptsUpsellPending) {
                _uiState.value = _uiState.value.copy(readReceiptsUpsellPending = false)
            }
        }

        // Shared send path for all five setters. field and valueRaw appear only in log messages.
        // onRevert must restore the field the caller changed, and onPremiumRequired is null for
        // setters with no upsell.
        private fun sendUpdate(
            req: UpdatePrivacyRequest,
            field: String,
            valueRaw: String,
            onRevert: () -> Unit,
            onPremiumRequired: (() -> Unit)? = null,
        ) {
            // Each tap starts its own coroutine, so several updates can be in flight at once, and
            // each reply changes the state when it arrives.
            viewModelScope.launch {
                try {
                    val resp = authApi.updateMyPrivacy(req)
                    if (resp.isSuccessful) {
                        // Берём значения из тела ответа как серверную истину,
                        // а не наш optimistic стейт.
                        val body = resp.body()
                        // With a null body the optimistic values stay as they are, and the log
                        // still records success.
                        if (body != null) {
                            // All six fields are overwritten, so a reply can also change fields
                            // other than the one tapped.
                            _uiState.value =
                                _uiState.value.copy(
                                    lastSeen = body.lastSeen,
                                    calls = body.calls,
                                    readReceipts = body.readReceipts,
                                    phone = body.phone,
                                    voiceMessages = body.voiceMessages,
                                    findableByName = body.findableByName,
                                )
                        }
                        log.iNow(TAG_PRIVACY, "event=privacy_updated field=$field value=$valueRaw", "Y")
                    } else if (resp.code() == 402) {
                        // Поле требует Premium: откатываем селектор и просим UI показать upsell.
                        log.iNow(TAG_PRIVACY, "event=privacy_update_premium_required field=$field", "Y")
                        // For setters without onPremiumRequired, a 402 only reverts the field: no
                        // error is set and no flag is raised.
                        onRevert()
                        onPremiumRequired?.invoke()
                    } else {
                        // Any other non-success status reverts the field and stores SaveFailed
                        // with the status code.
                        log.w(TAG_PRIVACY, "event=privacy_update_failed field=$field http=${resp.code()}")
                        onRevert()
                        _uiState.value =
                            _uiState.value.copy(error = PrivacyError.SaveFailed(resp.code()))
                    }
                } catch (e: Exception) {
                    // Thrown exceptions revert the field and store NetworkSave, which carries no
                    // status code.
                    log.w(TAG_PRIVACY, "event=privacy_update_crash field=$field err=${e.message}")
                    onRevert()
                    _uiState.value =
                        _uiState.value.copy(error = PrivacyError.NetworkSave)
                }
            }
        }
    }
