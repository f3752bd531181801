/*
 * Drives a linking-code screen through three phases: choosing whether to set a PIN, entering and
 * confirming it, then showing a generated code with a countdown. Each change replaces the whole
 * LinkCodeUiState in one StateFlow through copy. Skipping, or confirming a matching PIN, moves to
 * CODE_DISPLAY and asks FamilyRepository for a code. A successful request starts a countdown that
 * updates once per second, and a new code replaces any countdown already running.
 */
package ru.selnenor.ui.linkcode

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Instant
import java.time.temporal.ChronoUnit
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.selnenor.R
import ru.selnenor.data.repository.FamilyRepository

@HiltViewModel
class LinkCodeViewModel @Inject constructor(
    private val familyRepository: FamilyRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(LinkCodeUiState())
    val uiState: StateFlow<LinkCodeUiState> = _uiState

    /**
     * At most one countdown runs, because startCountdown cancels the previous job before storing
     * the new one.
     */
    private var timerJob: Job? = null

    /** User explicitly chose "Set PIN". */
    fun onChooseSetPin() {
        _uiState.value = _uiState.value.copy(phase = LinkCodePhase.PIN_ENTRY)
    }

    /** User chose "Skip — no PIN". Transitions to code display immediately. */
    fun onSkipPin() {
        _uiState.value = _uiState.value.copy(phase = LinkCodePhase.CODE_DISPLAY, pin = "")
        // An empty string, not null, is passed, so generateCode uses no PIN at all rather than
        // falling back to state.
        generateCode("")
    }

    fun onPinEntered(pin: String) {
        _uiState.value = _uiState.value.copy(pin = pin, pinReady = true, pinMismatch = false)
    }

    fun onConfirmPinEntered(confirmPin: String) {
        val originalPin = _uiState.value.pin
        if (confirmPin == originalPin) {
            _uiState.value = _uiState.value.copy(phase = LinkCodePhase.CODE_DISPLAY, pinMismatch = false)
            generateCode(originalPin)
        } else {
            // On a mismatch the phase and stored PIN stay unchanged, so the user can retry the
            // confirmation.
            _uiState.value = _uiState.value.copy(pinMismatch = true)
        }
    }

    fun resetPin() {
        _uiState.value = _uiState.value.copy(
            phase = LinkCodePhase.PIN_ENTRY, pin = "", pinReady = false, pinMismatch = false
        )
    }

    fun resetToChoice() {
        _uiState.value = _uiState.value.copy(
            phase = LinkCodePhase.SKIP_OR_PIN, pin = "", pinReady = false, pinMismatch = false
        )
    }

    fun generateCode(pin: String? = null) {
        // A null argument falls back to the PIN held in state, so calling this with no argument
        // reuses the confirmed PIN.
        val pinToUse = pin ?: _uiState.value.pin

        viewModelScope.launch {
            // Clearing isExpired and errorRes hides a previous expiry or failure while the new
            // request runs.
            _uiState.value = _uiState.value.copy(isLoading = true, isExpired = false, errorRes = null)
            val result = familyRepository.generateLinkingCode(pinToUse)
            if (result.isSuccess) {
                val response = result.getOrNull()!!
                _uiState.value = _uiState.value.copy(code = response.code, isLoading = false)
                startCountdown(response.expires_at)
            } else {
                _uiState.value = _uiState.value.copy(
                    isLoading = false, errorRes = R.string.linkcode_generate_failed
                )
            }
        }
    }

    private fun startCountdown(expiresAtStr: String) {
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            val expiresAt = try {
                Instant.parse(expiresAtStr)
            } catch (e: Exception) {
                // An unparseable expiry string still yields a five-minute countdown from now.
                Instant.now().plus(5, ChronoUnit.MINUTES)
            }
            while (true) {
                val now = Instant.now()
                // The count is truncated to whole seconds: 59.6 s left shows 59, and anything
                // under one second counts as expired.
                val secs = ChronoUnit.SECONDS.between(now, expiresAt).toInt()
                if (secs <= 0) {
                    _uiState.value = _uiState.value.copy(secondsLeft = 0, isExpired = true)
                    break
                }
                _uiState.value = _uiState.value.copy(secondsLeft = secs)
                delay(1000)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        timerJob?.cancel()
    }
}
