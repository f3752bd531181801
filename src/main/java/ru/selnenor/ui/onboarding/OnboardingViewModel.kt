/*
 * Drives a two-step onboarding form, profile then permissions, whose whole state lives in one
 * OnboardingUiState StateFlow. Field edits copy new values into that state, and username edits
 * also start a debounced server availability check whose result later gates goToPermissions. Once
 * the profile step passes, complete sends the trimmed name and username to the server, marks
 * onboarding done in TokenManager and calls the callback, or maps the failure to an
 * OnboardingFinishError. Validation, completion and permission-gate events are logged through
 * LogCollector.
 */
package ru.selnenor.ui.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.selnenor.R
import ru.selnenor.data.TokenManager
import ru.selnenor.data.api.AuthApi
import ru.selnenor.data.model.CompleteOnboardingRequest
import ru.selnenor.platform.core.logging.LogCollector

class OnboardingViewModel @Inject constructor(
    private val authApi: AuthApi,
    private val tokenManager: TokenManager,
    private val log: LogCollector,
) : ViewModel() {

    private val _ui = MutableStateFlow(OnboardingUiState())
    val ui: StateFlow<OnboardingUiState> = _ui.asStateFlow()

    /**
     * Holds the pending debounced check so each newer username edit can cancel it before starting
     * its own.
     */
    private var usernameCheckJob: Job? = null

    fun updateDisplayName(value: String) {
        // Only leading spaces are dropped while typing, so "  Ann " becomes "Ann " and inner or
        // trailing spaces survive until goToPermissions and complete trim them; input is capped at
        // 40 chars.
        _ui.value = _ui.value.copy(
            displayName =
                value.trimStart().take(40),
            displayNameError = null,
        )
    }

    fun updateAvatarIcon(emoji: String) {
        // take(8) counts UTF-16 chars, which leaves room for an emoji made of several code units.
        _ui.value =
            _ui.value.copy(avatarIcon = emoji.take(8))
    }

    /** Lowercase, trim; debounced availability check. */
    fun updateUsername(value: String) {
        // Locale.ROOT keeps lowercasing independent of the device language, so the same input
        // always yields the same username.
        val normalized =
            value.trim().lowercase(Locale.ROOT)
        // Clearing availability and error means a result for an earlier value can never let a
        // newer value pass validation.
        _ui.value = _ui.value.copy(
            username = normalized,
            usernameAvailable = null,
            usernameError = null,
        )
        // Cancelled before the empty-input return, so clearing the field also stops a late result
        // from landing.
        usernameCheckJob?.cancel()
        if (normalized.isEmpty()) {
            _ui.value = _ui.value.copy(usernameChecking = false)
            return
        }
        usernameCheckJob =
            viewModelScope.launch {
                // Typing "anna" quickly cancels the jobs for "a", "an" and "ann", so only "anna"
                // reaches the server after a 400 ms pause.
                delay(USERNAME_DEBOUNCE_MS)
                checkUsernameAvailability(normalized)
            }
    }

    private suspend fun checkUsernameAvailability(candidate: String) {
        // While true, goToPermissions refuses to advance with the "checking" error.
        _ui.value = _ui.value.copy(usernameChecking = true)
        try {
            val response = authApi.checkUsername(candidate)
            if (response.isSuccessful && response.body() != null) {
                val available = response.body()!!.available
                _ui.value = _ui.value.copy(
                    usernameChecking = false,
                    usernameAvailable = available,
                    usernameError = if (available) null else R.string.onboarding_err_username_taken,
                )
            } else {
                // Any non-success marks the name unavailable: 400 maps to the charset error, 409
                // to taken, other codes to a generic check error.
                _ui.value = _ui.value.copy(
                    usernameChecking = false,
                    usernameAvailable = false,
                    usernameError = when (response.code()) {
                        400 -> R.string.onboarding_err_username_charset
                        409 -> R.string.onboarding_err_username_taken
                        else -> R.string.onboarding_err_username_check
                    },
                )
            }
        } catch (e: CancellationException) {
            // A newer input superseded this check; leave the state to it.
            throw e
        } catch (
            e: Exception,
        ) {
            log.iNow(
                TAG,
                "event=onboarding_username_check_failed type=${e.javaClass.simpleName}",
                "Y",
            )
            // Availability stays null, so goToPermissions still blocks and shows this stored
            // network error through its fallback.
            _ui.value = _ui.value.copy(
                usernameChecking = false,
                usernameAvailable = null,
                usernameError = R.string.error_no_network,
            )
        }
    }

    /**
     * Returns true only when both fields pass and the step has switched to PERMISSIONS.
     */
    fun goToPermissions(): Boolean {
        val s = _ui.value
        val dn =
            s.displayName.trim()
        val displayErr =
            when {
                dn.isBlank() ->
                    R.string.onboarding_err_required
                // Length is measured after trimming, so " Al " gives "Al", length 2, and the
                // minimum-length error.
                dn.length < 3 ->
                    R.string.profile_err_displayname_min
                else -> null
            }
        val usernameErr =
            when {
                s.username.isEmpty() -> R.string.onboarding_err_required
                s.usernameChecking ->
                    R.string.onboarding_err_username_checking
                // Reuses the error stored by the availability check; the generic message covers a
                // null error.
                s.usernameAvailable != true ->
                    s.usernameError
                        ?: R.string.onboarding_err_username_unavailable
                else -> null
            }
        if (displayErr != null || usernameErr != null) {
            // Both errors are written together, so a field that now passes has its old error
            // cleared.
            _ui.value =
                s.copy(
                    displayNameError = displayErr,
                    usernameError = usernameErr,
                )
            log.iNow(
                TAG,
                "event=onboarding_validation_failed display_name=${displayErr != null} " +
                    "username=${usernameErr != null}",
                "Y",
            )
            return false
        }
        _ui.value =
            s.copy(
                step = OnboardingStep.PERMISSIONS,
                displayNameError = null,
                usernameError = null,
            )
        log.iNow(TAG, "event=onboarding_to_permissions", "Y")
        return true
    }

    /**
     * Returns to the profile step without touching entered values.
     */
    fun back() {
        _ui.value =
            _ui.value.copy(step = OnboardingStep.PROFILE)
    }

    fun complete(onDone: () -> Unit) {
        // The request uses this snapshot, so edits made after the call are not sent.
        val s = _ui.value
        viewModelScope.launch {
            _ui.value =
                s.copy(saving = true, finishError = null)
            log.iNow(
                TAG,
                "event=onboarding_complete_start has_username=${s.username.isNotEmpty()}",
                "Y",
            )
            try {
                val response =
                    authApi.completeOnboarding(
                        CompleteOnboardingRequest(
                            s.displayName.trim(),
                            s.username.trim(),
                        ),
                    )
                // 400 and 409 get field-specific errors, other codes carry the status code in
                // SaveFailed.
                if (!response.isSuccessful) {
                    log.iNow(
                        TAG,
                        "event=onboarding_complete_http_error code=${response.code()}",
                        "Y",
                    )
                    _ui.value =
                        _ui.value.copy(
                            saving = false,
                            finishError =
                                when (response.code()) {
                                    400 ->
                                        OnboardingFinishError
                                            .CheckFields
                                    409 ->
                                        OnboardingFinishError
                                            .NameOrUsernameTaken
                                    else ->
                                        OnboardingFinishError
                                            .SaveFailed(
                                                response.code(),
                                            )
                                },
                        )
                    return@launch
                }
                // The flag is stored before onDone so whatever runs next already sees onboarding
                // as completed.
                tokenManager.setProfileOnboardingCompleted(true)
                log.iNow(TAG, "event=onboarding_complete_ok", "Y")
                onDone()
            } catch (e: Exception) {
                // Any thrown exception is reported to the user as NoNetwork and clears saving so
                // the user can retry.
                log.iNow(
                    TAG,
                    "event=onboarding_complete_threw type=${e.javaClass.simpleName}",
                    "Y",
                )
                _ui.value =
                    _ui.value.copy(
                        saving = false,
                        finishError =
                            OnboardingFinishError.NoNetwork,
                    )
            }
        }
    }

    /**
     * Only logs the gate outcome; it changes no state.
     */
    fun logCallPermGate(
        action: String,
        hasNotifications: Boolean,
        hasFullScreenIntent: Boolean,
    ) {
        log.iNow(
            TAG,
            "event=onboarding_call_perm_gate action=$action has_notifications=$hasNotifications " +
                "has_fsi=$hasFullScreenIntent",
            "Y",
        )
    }

    companion object {
        private const val TAG = "OnboardingVm"
        /**
         * Pause after the last username keystroke before asking the server.
         */
        private const val USERNAME_DEBOUNCE_MS = 400L
    }
}
