/*
 * Runs a two-step sign-in screen in which the user enters an email, receives a code, and then
 * enters that code. All screen state lives in one MutableStateFlow that is exposed read-only, and
 * every action publishes a changed copy of it. The email, the current step and the resend deadline
 * are also written to SavedStateHandle, so a restored ViewModel rebuilds its state from them. The
 * two requests are suspend functions passed to the constructor, and the injected constructor binds
 * them to the repository. Failed results are turned into AuthError values shown by the UI.
 */
package ru.selnenor.ui.auth

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.selnenor.data.repository.AuthApiException
import ru.selnenor.data.repository.AuthRepository

@HiltViewModel
class AuthViewModel(
    private val sendCodeRequest: suspend (email: String) -> Result<Unit>,
    private val verifyCodeRequest: suspend (email: String, code: String) -> Result<Unit>,
    private val savedStateHandle: SavedStateHandle,
) : ViewModel() {

    /** The app's constructor: both requests go through [AuthRepository]. */
    @Inject
    constructor(repository: AuthRepository, savedStateHandle: SavedStateHandle) :
        this(repository::sendCode, repository::verifyCode, savedStateHandle)

    private val _uiState = MutableStateFlow(
        AuthUiState(
            email = savedStateHandle[KEY_EMAIL] ?: "",
            step = savedStateHandle.get<String>(KEY_STEP)
                ?.let { name -> AuthStep.entries.firstOrNull { it.name == name } }
                ?: AuthStep.EMAIL,
        )
    )
    val uiState: StateFlow<AuthUiState> = _uiState

    private var cooldownJob: Job? = null

    init {
        val expiresAt = savedStateHandle.get<Long>(KEY_RESEND_EXPIRES_AT) ?: 0L
        // A future deadline means a cooldown was still running when the state was saved, so the
        // countdown restarts from that deadline. A deadline that has already passed is ignored.
        if (expiresAt > System.currentTimeMillis()) tickFromExpiresAt(expiresAt)
    }

    /**
     * Any failure that is not an AuthApiException, including a null exception, becomes
     * ServerError. In the RATE_LIMITED branch the cast cannot fail, because the kind was read from
     * that same exception.
     */
    private fun mapFailure(e: Throwable?): AuthError =
        when (((e as? AuthApiException)?.kind)) {
            null, AuthApiException.Kind.SERVER -> AuthError.ServerError
            AuthApiException.Kind.WRONG_CODE -> AuthError.WrongCode
            AuthApiException.Kind.CODE_EXPIRED -> AuthError.CodeExpired
            AuthApiException.Kind.TOO_MANY_ATTEMPTS -> AuthError.TooManyAttempts
            AuthApiException.Kind.RATE_LIMITED ->
                AuthError.RateLimited((e as AuthApiException).retryAfterSec)
            AuthApiException.Kind.NO_NETWORK -> AuthError.NoNetwork
            AuthApiException.Kind.SEED_FAILED -> AuthError.SeedFailed
        }

    /** Запускаем 30-сек кулдаун на повторную отправку. Дедлайн — в SavedStateHandle,
     *  переживает убийство процесса (тик считаем как deadline − now). */
    private fun startResendCooldown() {
        // With RESEND_COOLDOWN_SEC = 30, the deadline is the current time plus 30,000 ms.
        val expiresAt = System.currentTimeMillis() + RESEND_COOLDOWN_SEC * 1000L
        savedStateHandle[KEY_RESEND_EXPIRES_AT] = expiresAt
        tickFromExpiresAt(expiresAt)
    }

    private fun tickFromExpiresAt(expiresAt: Long) {
        // Cancelling the previous job keeps only one ticker writing resendCooldownSec.
        cooldownJob?.cancel()
        cooldownJob = viewModelScope.launch {
            while (true) {
                // Integer division rounds down. For example, 30,000 ms left gives 30 and 29,500 ms
                // gives 29. The value is clamped at 0, so the loop publishes 0 once, stops, and
                // then clears the saved deadline.
                val left = ((expiresAt - System.currentTimeMillis()) / 1000).toInt().coerceAtLeast(0)
                _uiState.value = _uiState.value.copy(resendCooldownSec = left)
                if (left <= 0) break
                delay(1000)
            }
            savedStateHandle.remove<Long>(KEY_RESEND_EXPIRES_AT)
        }
    }

    fun onEmailChanged(email: String) {
        savedStateHandle[KEY_EMAIL] = email
        _uiState.value = _uiState.value.copy(email = email, error = null)
    }

    fun onCodeChanged(code: String) {
        // Только цифры, не больше 6
        val filtered = code.filter { it.isDigit() }.take(6)
        val prev = _uiState.value.code
        _uiState.value = _uiState.value.copy(code = filtered, error = null)
        // Автосабмит при заполнении 6 цифр, только если код изменился
        if (filtered.length == 6 && filtered != prev && !_uiState.value.isLoading) {
            verifyCode()
        }
    }

    /**
     * Only the step, code and error are reset, so a running resend cooldown keeps counting.
     */
    fun goBackToEmail() {
        savedStateHandle[KEY_STEP] = AuthStep.EMAIL.name
        _uiState.value = _uiState.value.copy(
            step = AuthStep.EMAIL,
            code = "",
            error = null,
        )
    }

    fun sendCode() {
        val email = _uiState.value.email.trim().lowercase()
        if (email.isBlank()) {
            _uiState.value = _uiState.value.copy(error = AuthError.EmptyEmail)
            return
        }

        viewModelScope.launch {
            savedStateHandle[KEY_EMAIL] = email
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                error = null,
                email = email,
            )
            val result = sendCodeRequest(email)
            if (result.isSuccess) {
                // The step is saved before the cooldown starts, so a restored screen reopens on
                // the code step together with its deadline.
                savedStateHandle[KEY_STEP] = AuthStep.CODE.name
                _uiState.value = _uiState.value.copy(isLoading = false, step = AuthStep.CODE)
                startResendCooldown()
            } else {
                _uiState.value = _uiState.value.copy(isLoading = false, error = mapFailure(result.exceptionOrNull()))
            }
        }
    }

    fun resendCode() {
        val current = _uiState.value
        // This is ignored while the cooldown is running or a request is in flight. It reuses the
        // email that sendCode already normalized.
        if (current.resendCooldownSec > 0 || current.isLoading) return
        viewModelScope.launch {
            _uiState.value = current.copy(isLoading = true, error = null)
            val result = sendCodeRequest(current.email)
            if (result.isSuccess) {
                _uiState.value = _uiState.value.copy(isLoading = false)
                startResendCooldown()
            } else {
                _uiState.value = _uiState.value.copy(isLoading = false, error = mapFailure(result.exceptionOrNull()))
            }
        }
    }

    fun verifyCode() {
        val email = _uiState.value.email
        val code = _uiState.value.code

        // The length check runs before the loading guard, so a short code shows CodeLength even
        // while a request is pending.
        if (code.length != 6) {
            _uiState.value = _uiState.value.copy(error = AuthError.CodeLength)
            return
        }

        // Защита от повторного сабмита
        if (_uiState.value.isLoading) return

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            val result = verifyCodeRequest(email, code)
            if (result.isSuccess) {
                // Success is reported only through isSuccess. The step stays CODE.
                _uiState.value = _uiState.value.copy(isLoading = false, isSuccess = true)
            } else {
                _uiState.value = _uiState.value.copy(isLoading = false, error = mapFailure(result.exceptionOrNull()))
            }
        }
    }
}

/** Кулдаун повторной отправки кода, сек. Переживает смерть процесса через SavedStateHandle. */
private const val RESEND_COOLDOWN_SEC = 30

/**
 * These keys name the SavedStateHandle entries that the ViewModel reads at construction and writes
 * as the state changes.
 */
private const val KEY_STEP = "auth_step"

private const val KEY_EMAIL = "auth_email"

private const val KEY_RESEND_EXPIRES_AT = "auth_resend_expires_at"

/** Тестовые учётные данные. */
private const val TEST_EMAIL = "reviewer@test.example"

private const val TEST_CODE = "TEST_CODE_PLACEHOLDER"
