/*
 * Backs a profile editor screen by keeping every editable field, flag and error in one StateFlow
 * of ProfileUiState. It also mirrors premium status and emoji status from their repositories. Each
 * server profile snapshot arriving through ProfileRepository becomes an EditableBaseline. The
 * dirty flag comes from comparing the current fields with that baseline, and a new snapshot keeps
 * any field the user changed relative to the previous baseline. Field handlers normalize input and
 * funnel through updateProfileState, while username edits also start a debounced availability
 * check. saveProfile validates locally, saves a changed username through its own call, then sends
 * the full profile update and rebuilds the baseline from the response.
 */
package ru.selnenor.ui.profile

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import ru.selnenor.R
import ru.selnenor.chat.core.premium.EmojiStatusRepository
import ru.selnenor.chat.core.premium.PremiumRepository
import ru.selnenor.data.api.AuthApi
import ru.selnenor.data.api.MeResponse
import ru.selnenor.data.api.SetUsernameRequest
import ru.selnenor.data.api.UpdateProfileRequest
import ru.selnenor.data.profile.ProfileRepository
import ru.selnenor.platform.core.logging.LogCollector

/**
 * Every state change reads _uiState.value, copies it with the changed fields and writes it back,
 * so fields a step does not name carry over unchanged. Work launched in viewModelScope starts on
 * the main dispatcher, and only the avatar file copy moves to the IO dispatcher.
 */
@HiltViewModel
class ProfileViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val authApi: AuthApi,
    private val premiumRepository: PremiumRepository,
    private val emojiStatusRepository: EmojiStatusRepository,
    private val profileRepository: ProfileRepository,
    private val log: LogCollector,
) : ViewModel() {
    /**
     * The single source of screen state; the public uiState exposes it read-only.
     */
    private val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState
    /**
     * Requires a lowercase Latin letter first, then up to 31 more lowercase letters, digits or
     * underscores, so 1 to 32 characters in all: "a_1" matches, "1abc" does not.
     */
    private val usernameRegex = Regex("^[a-z][a-z0-9_]{0,31}$")
    /**
     * Only exact matches are rejected, after normalization has lowercased the input, so typing
     * "Admin" ends up as "admin" and is refused locally without a network call.
     */
    private val reservedUsernames = setOf("admin", "api", "bot", "help", "moderator", "root", "support", "system", "selnenor")
    /**
     * Holds the pending debounced availability check so the next keystroke can cancel it; only the
     * latest input ever reaches the server.
     */
    private var checkJob: Job? = null
    /**
     * Stays null until the first server snapshot is applied; while it is null computeDirty reports
     * false, refreshProfile shows the loading state, and load failures surface as an error.
     */
    private var baseline: EditableBaseline? = null

    companion object {
        private const val TAG = "ProfileVM"
        /**
         * Checks only the character set and a total length of 5 to 32, so "+7 (900) 123-45-67"
         * passes while "12-3" fails for being four characters.
         */
        private val PHONE_REGEX = Regex("^[0-9+()\\- ]{5,32}$")

        /** Keeps the user's edit when it differs from the previous baseline, otherwise takes the server value. */
        private fun pickString(b: EditableBaseline?, current: String, base: String, server: String): String =
            if (b != null && current != base) current else server

        /**
         * Same merge rule as pickString for the two visibility toggles; with no previous baseline
         * the server value always wins.
         */
        private fun pickBoolean(b: EditableBaseline?, current: Boolean, base: Boolean, server: Boolean): Boolean =
            if (b != null && current != base) current else server
    }

    /**
     * The repository collector, the initial refresh and the premium and emoji collectors run as
     * separate coroutines, so their writes to _uiState can interleave; each collector copies only
     * the field it owns.
     */
    init {
        log.iNow(TAG, "event=profile_vm_init build_marker=2026-07-25-u15-settings-r1", "Y")
        // Подписка на профиль из репозитория.
        viewModelScope.launch {
            // hydrate is awaited before collection starts. Null emissions are skipped, so the
            // editor keeps its last state instead of being cleared.
            profileRepository.hydrate()
            profileRepository.profileFlow.collect { me ->
                if (me != null) applyServerProfile(me)
            }
        }
        // Первый вход: обновляем профиль с сервера.
        refreshProfile("init")

        viewModelScope.launch {
            // isUsernamePremiumReserved checks read isPremium at the moment a response arrives, so
            // this value decides whether a reserved name counts as available.
            premiumRepository.subscriptionFlow.collect { status ->
                _uiState.value = _uiState.value.copy(isPremium = status.isPremium)
            }
        }

        // Текущий emoji-статус для пикера в профиле.
        viewModelScope.launch {
            // The status object is copied into state as emitted, with no filtering.
            emojiStatusRepository.emojiStatusFlow.collect { status ->
                _uiState.value = _uiState.value.copy(emojiStatus = status)
            }
        }
    }

    /**
     * Вызывается при возврате на экран профиля.
     * Обновляет профиль с сервера и логирует состояние полей для диагностики.
     */
    fun onScreenResumed() {
        // Only lengths and presence flags are logged, never the field values themselves.
        val s = _uiState.value
        log.iNow(
            TAG,
            "event=profile_screen_resume username_len=${s.username.length} phone_present=${s.phone.isNotEmpty()} birth_present=${s.birthDate.isNotEmpty()}"
        )
        // A refresh on resume does not overwrite in-progress edits, because applyServerProfile
        // keeps fields that differ from the old baseline.
        refreshProfile("resume")
    }

    /**
     * Загрузка фото профиля: готовим файл в фоновом потоке,
     * отправляем его multipart-запросом и обновляем avatarUrl в UI.
     */
    fun uploadAvatarPhoto(uri: Uri) {
        // The flag is set synchronously before launching, so a second call made on the main thread
        // is dropped while the first upload runs.
        if (_uiState.value.isAvatarUploading) return
        _uiState.value = _uiState.value.copy(isAvatarUploading = true, errorRes = null)
        log.iNow(TAG, "event=avatar_upload_start", "Y")
        viewModelScope.launch {
            // The picked content is copied into a cache temp file off the main thread. A null
            // stream from openInputStream or any thrown error collapses to a null file through
            // runCatching and getOrNull.
            val file = withContext(Dispatchers.IO) {
                // Копируем выбранное изображение во временный файл.
                runCatching {
                    appContext.contentResolver.openInputStream(uri)?.use { input ->
                        File.createTempFile("avatar_", ".jpg", appContext.cacheDir).also { out ->
                            out.outputStream().use { input.copyTo(it) }
                        }
                    }
                }.getOrNull()
            }
            // Reached when the content could not be read or copied; no request is sent and the
            // event is logged with reason=decode.
            if (file == null) {
                log.iNow(TAG, "event=avatar_upload_failed reason=decode", "Y")
                _uiState.value = _uiState.value.copy(
                    isAvatarUploading = false,
                    errorRes = R.string.profile_err_avatar_upload_failed,
                )
                return@launch
            }
            try {
                // The file goes out as form field "file" and is labelled image/jpeg whatever the
                // picked content actually was.
                val part = MultipartBody.Part.createFormData(
                    "file",
                    file.name,
                    file.asRequestBody("image/jpeg".toMediaType()),
                )
                val response = authApi.uploadAvatar(part)
                if (response.isSuccessful) {
                    // The URL is read from the "avatar_url" key of the response map; a missing key
                    // or missing body yields an empty string, which clears the shown avatar until
                    // the refresh below brings the server value.
                    val url = response.body()?.get("avatar_url").orEmpty()
                    _uiState.value = _uiState.value.copy(
                        isAvatarUploading = false,
                        avatarUrl = url,
                    )
                    // The size is read here because the finally block deletes the file right
                    // after.
                    log.iNow(TAG, "event=avatar_upload_success size_kb=${file.length() / 1024}", "Y")
                    // Подтягиваем профиль с новым avatar_url.
                    profileRepository.refresh("avatar_upload")
                } else {
                    log.iNow(TAG, "event=avatar_upload_failed http=${response.code()}", "Y")
                    _uiState.value = _uiState.value.copy(
                        isAvatarUploading = false,
                        errorRes = R.string.profile_err_avatar_upload_failed,
                    )
                }
            } catch (e: Exception) {
                log.iNow(TAG, "event=avatar_upload_failed reason=${e.javaClass.simpleName}", "Y")
                _uiState.value = _uiState.value.copy(
                    isAvatarUploading = false,
                    errorRes = R.string.profile_err_avatar_upload_failed,
                )
            } finally {
                // Runs on every path once the file exists (success, HTTP error or exception), so
                // temp copies do not pile up in the cache directory.
                file.delete()
            }
        }
    }

    /**
     * Удаление фото профиля на сервере; при успехе сбрасывает avatarUrl
     * и обновляет профиль через ProfileRepository.
     */
    fun deleteAvatarPhoto() {
        // There is no in-progress flag here, so each call sends its own delete request.
        viewModelScope.launch {
            try {
                val resp = authApi.deleteAvatar()
                // A failed delete reuses the upload-failure message resource.
                if (!resp.isSuccessful) {
                    log.iNow(TAG, "event=avatar_delete_failed http=${resp.code()}", "Y")
                    _uiState.value = _uiState.value.copy(
                        errorRes = R.string.profile_err_avatar_upload_failed,
                    )
                    return@launch
                }
                // The avatar is cleared locally right away; the refresh that follows reconciles it
                // with the server snapshot.
                _uiState.value = _uiState.value.copy(
                    avatarUrl = "",
                )
                log.iNow(TAG, "event=avatar_delete_success", "Y")
                profileRepository.refresh("avatar_delete")
            } catch (e: Exception) {
                log.iNow(TAG, "event=avatar_delete_failed reason=${e.javaClass.simpleName}", "Y")
                _uiState.value = _uiState.value.copy(
                    errorRes = R.string.profile_err_avatar_upload_failed,
                )
            }
        }
    }

    /**
     * Never applies the result itself: the new snapshot reaches the UI through the profileFlow
     * collector started in init. The returned boolean is used only to report a failure before any
     * baseline exists.
     */
    fun refreshProfile(source: String = "manual") {
        viewModelScope.launch {
            val currentState = _uiState.value
            // The loading state is shown only for the first load; later refreshes run without a
            // spinner.
            if (baseline == null) {
                _uiState.value = currentState.copy(isLoading = true)
            }
            log.iNow(
                TAG,
                "event=profile_load_start source=$source cached=${baseline != null} username_len=${currentState.username.length} about_len=${currentState.about.length}",
            )
            val ok = profileRepository.refresh(source)
            // Once a baseline exists a failed refresh changes nothing, so the user keeps editing
            // the last known data with no error shown.
            if (!ok && baseline == null) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorRes = R.string.profile_err_load_failed,
                )
            }
        }
    }

    /**
     * Применяет [MeResponse] к состоянию редактора. Серверный снимок становится
     * новым baseline; поля, которые пользователь изменил относительно прежнего
     * baseline, сохраняются.
     */
    private fun applyServerProfile(me: MeResponse) {
        // Example of the merge: the old baseline about is "hi", the user typed "hello" and the
        // server now says "hey"; because "hello" differs from "hi" it is kept. Had the field still
        // read "hi", the server's "hey" would replace it.
        val server = baselineOf(me)
        val base = baseline
        val s = _uiState.value
        // username always takes the server value because it is the saved name that usernameInput
        // is compared against, while usernameInput itself follows the merge rule.
        val newState = s.copy(
            // Email не редактируется пользователем — всегда берём с сервера.
            email = me.email ?: "",
            displayName = pickString(base, s.displayName, base?.displayName.orEmpty(), server.displayName),
            name = pickString(base, s.name, base?.name.orEmpty(), server.name),
            lastName = pickString(base, s.lastName, base?.lastName.orEmpty(), server.lastName),
            username = server.username,
            usernameInput = pickString(base, s.usernameInput, base?.username.orEmpty(), server.username),
            phone = pickString(base, s.phone, base?.phone.orEmpty(), server.phone),
            phoneVisible = pickBoolean(base, s.phoneVisible, base?.phoneVisible ?: false, server.phoneVisible),
            birthDate = pickString(base, s.birthDate, base?.birthDate.orEmpty(), server.birthDate),
            birthDateVisible = pickBoolean(base, s.birthDateVisible, base?.birthDateVisible ?: false, server.birthDateVisible),
            about = pickString(base, s.about, base?.about.orEmpty(), server.about),
            avatarIcon = pickString(base, s.avatarIcon, base?.avatarIcon.orEmpty(), server.avatarIcon),
            // Не редактируется — всегда со свежего снимка.
            avatarUrl = me.avatar_url ?: "",
            isLoading = false,
        )
        // The baseline is replaced only after merging, so preserved edits now differ from the new
        // snapshot and keep the form dirty.
        baseline = server
        val dirty = computeDirty(newState)
        _uiState.value = newState.copy(isDirty = dirty)
        log.iNow(
            TAG,
            "event=profile_load_success source=collect dirty=$dirty username_len=${newState.username.length} about_len=${newState.about.length} avatar_set=${newState.avatarIcon.isNotEmpty()}",
            if (dirty) "Y" else "N",
        )
    }

    /** isDirty: есть ли расхождения между текущим UI state и baseline. */
    private fun computeDirty(s: ProfileUiState): Boolean {
        // With no snapshot there is nothing to compare against, so the form is never dirty.
        val b = baseline ?: return false
        // The username counts through usernameInput against the saved username. email and
        // avatarUrl are not part of the comparison because the user does not edit them here.
        return s.displayName != b.displayName
            || s.name != b.name
            || s.lastName != b.lastName
            || s.phone != b.phone
            || s.phoneVisible != b.phoneVisible
            || s.birthDate != b.birthDate
            || s.birthDateVisible != b.birthDateVisible
            || s.about != b.about
            || s.avatarIcon != b.avatarIcon
            || s.usernameInput != b.username
    }

    /**
     * Null server fields become empty strings, and the birth date is converted into the dd.MM.yyyy
     * input form so that it compares equal to what the field shows: "1990-05-17" becomes
     * "17.05.1990".
     */
    private fun baselineOf(me: MeResponse): EditableBaseline = EditableBaseline(
        displayName = me.display_name.orEmpty(),
        name = me.name.orEmpty(),
        lastName = me.last_name.orEmpty(),
        username = me.username.orEmpty(),
        phone = me.phone.orEmpty(),
        phoneVisible = me.phone_visible,
        birthDate = formatBirthDateForInput(me.birth_date.orEmpty()),
        birthDateVisible = me.birth_date_visible,
        about = me.about.orEmpty(),
        avatarIcon = me.avatar_icon.orEmpty(),
    )

    /** Нормализует ник [input], пишет его в UI-стейт и запускает дебаунс-проверку доступности. */
    fun onUsernameChanged(input: String) {
        // Example: "@John_Doe!" is trimmed, loses the "@", is lowercased and filtered to
        // "john_doe".
        val normalized = normalizeUsernameInput(input)
        val usernameError = validateUsername(normalized)
        // Any edit resets the availability result, the checking and premium-reserved flags, and
        // clears the general error and the save-success flag.
        val stateBeforeBaseline = _uiState.value.copy(
            usernameInput = normalized,
            isUsernameAvailable = null,
            isCheckingUsername = false,
            isUsernamePremiumReserved = false,
            usernameError = usernameError,
            errorRes = null,
            saveSuccess = false,
        )
        _uiState.value = stateBeforeBaseline.copy(isDirty = computeDirty(stateBeforeBaseline))
        // The previous check is cancelled before the early returns below, so a slow response for
        // older input cannot land after the user reverts or types an invalid name.
        checkJob?.cancel()
        // Typing back the currently saved username needs no check, and save treats it as
        // unchanged.
        if (normalized == _uiState.value.username) {
            _uiState.value = _uiState.value.copy(isUsernameAvailable = null)
            return
        }
        // Format errors mark the name unavailable without asking the server.
        if (usernameError != null) {
            _uiState.value = _uiState.value.copy(isUsernameAvailable = false)
            return
        }
        // Для пустого ника проверку доступности не запускаем.
        if (normalized.isEmpty()) return
        checkJob?.cancel()
        checkJob = viewModelScope.launch {
            // The checking flag is set at once, and the 500 ms delay is the debounce: a keystroke
            // inside that window cancels this job before any request is made.
            _uiState.value = _uiState.value.copy(isCheckingUsername = true)
            delay(500)
            try {
                val checked = authApi.checkUsername(normalized)
                if (checked.isSuccessful && checked.body() != null) {
                    val body = checked.body()!!
                    // The response is applied only if the input still equals the name that was
                    // checked.
                    if (_uiState.value.usernameInput == normalized) {
                        // Зарезервированный ник доступен только Premium —
                        // для остальных считаем его недоступным.
                        val premiumReservedHit = body.premium_reserved && !_uiState.value.isPremium
                        _uiState.value = _uiState.value.copy(
                            isCheckingUsername = false,
                            isUsernameAvailable = body.available && !premiumReservedHit,
                            isUsernamePremiumReserved = body.premium_reserved,
                            usernameError = when {
                                premiumReservedHit -> null
                                !body.available -> R.string.profile_err_username_taken
                                else -> null
                            },
                        )
                    }
                } else {
                    // On an HTTP failure the server's error text is mapped to a resource; with no
                    // error body the error is null, and availability stays null, so saveProfile
                    // asks for a check again.
                    _uiState.value = _uiState.value.copy(
                        isCheckingUsername = false,
                        usernameError = checked.errorBody()?.string()?.let { toUiErrorMessage(it) },
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation from a newer keystroke is rethrown so it is not reported as a
                // failed check.
                throw e
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isCheckingUsername = false,
                    usernameError = R.string.profile_err_username_check_failed,
                )
            }
        }
    }

    /**
     * Leading spaces are dropped and input is capped at 80 characters; trailing spaces stay until
     * save trims them.
     */
    fun onNameChanged(value: String) = updateProfileState(name = value.trimStart().take(80))

    fun onDisplayNameChanged(value: String) = updateProfileState(displayName = value.trimStart().take(40))

    fun onLastNameChanged(value: String) = updateProfileState(lastName = value.trimStart().take(80))

    /**
     * Only digits, '+', space, parentheses and '-' survive, capped at 32 characters to match
     * PHONE_REGEX's upper bound.
     */
    fun onPhoneChanged(value: String) = updateProfileState(phone = value.filter { it.isDigit() || it == '+' || it == ' ' || it == '(' || it == ')' || it == '-' }.take(32))

    fun onPhoneVisibilityChanged(value: Boolean) = updateProfileState(phoneVisible = value)

    /**
     * Only the first 8 digits are kept and masked: typing "1705" shows "17.05" and "17051990"
     * shows "17.05.1990".
     */
    fun onBirthDateChanged(value: String) {
        val digits = value.filter { it.isDigit() }
        updateProfileState(birthDate = formatBirthDateWithMask(digits.take(8)))
    }

    fun onBirthDateVisibilityChanged(value: Boolean) = updateProfileState(birthDateVisible = value)

    /**
     * The 70-character cap matches the limit in validateProfile.
     */
    fun onAboutChanged(value: String) = updateProfileState(about = value.take(70))

    /**
     * take(8) counts UTF-16 characters, not visible symbols.
     */
    fun onAvatarSelected(value: String) = updateProfileState(avatarIcon = value.take(8))

    /** Валидирует поля профиля и отправляет изменения на сервер, затем обновляет baseline. */
    fun saveProfile() {
        // All checks run against this one snapshot; the launched coroutine later re-reads live
        // state for the request.
        val current = _uiState.value
        val profileValidation = validateProfile(current)
        if (profileValidation.displayNameError != null ||
            profileValidation.nameError != null ||
            profileValidation.lastNameError != null ||
            profileValidation.phoneError != null ||
            profileValidation.birthDateError != null ||
            profileValidation.aboutError != null
        ) {
            // The validation result replaces the state, so field errors show along with a general
            // "fix the fields" message.
            _uiState.value = profileValidation.copy(
                errorRes = R.string.profile_err_fix_fields,
                saveSuccess = false,
            )
            return
        }
        // The username checks apply only when the input differs from the saved name.
        if (current.username != current.usernameInput) {
            val usernameError = validateUsername(current.usernameInput)
            if (usernameError != null) {
                _uiState.value = current.copy(
                    usernameError = usernameError,
                    saveSuccess = false,
                )
                return
            }
            // A reserved name for a non-premium user raises the upsell flag instead of an error,
            // and nothing is sent.
            if (current.isUsernamePremiumReserved && !current.isPremium) {
                _uiState.value = current.copy(isUsernamePremiumReservedUpsell = true)
                return
            }
            // Пустой ник = сброс; проверка доступности к нему неприменима.
            if (current.usernameInput.isNotEmpty() && current.isUsernameAvailable != true) {
                _uiState.value = current.copy(
                    usernameError = R.string.profile_err_check_username,
                    saveSuccess = false,
                )
                return
            }
        }
        viewModelScope.launch {
            try {
                // isSaving is set and stale errors are cleared before any network call.
                _uiState.value = _uiState.value.copy(
                    isSaving = true,
                    displayNameError = null,
                    nameError = null,
                    lastNameError = null,
                    phoneError = null,
                    birthDateError = null,
                    aboutError = null,
                    errorRes = null,
                    saveSuccess = false,
                )
                // The username is saved first through its own endpoint; if that fails, the
                // function returns before sending the profile update.
                if (current.username != current.usernameInput) {
                    log.iNow(
                        TAG,
                        "event=profile_username_save_start requested_username_len=${current.usernameInput.length} clearing=${current.usernameInput.isBlank()}",
                    )
                    val usernameResp = authApi.setUsername(SetUsernameRequest(current.usernameInput))
                    if (!usernameResp.isSuccessful || usernameResp.body() == null) {
                        val detail = usernameResp.errorBody()?.string()
                        // Текст ошибки сервера переводим в ресурс, иначе — общее сообщение.
                        val uiMsg = detail?.let { toUiErrorMessage(it) }
                            ?: R.string.profile_err_username_save_failed
                        log.w(
                            TAG,
                            "event=profile_username_save_http_error code=${usernameResp.code()} message_res=$uiMsg",
                        )
                        _uiState.value = _uiState.value.copy(
                            isSaving = false,
                            usernameError = uiMsg,
                        )
                        return@launch
                    }
                    // The name the server returns is stored as both saved and input value, so
                    // later comparisons use the server's form.
                    val savedUsername = usernameResp.body()!!.username
                    log.iNow(
                        TAG,
                        "event=profile_username_save_success saved_username_len=${savedUsername.length} cleared=${savedUsername.isEmpty()}",
                    )
                    _uiState.value = _uiState.value.copy(
                        username = savedUsername,
                        usernameInput = savedUsername,
                        isUsernameAvailable = null,
                        usernameError = null,
                    )
                }
                // Читаем текущий стейт заново — в него мог записаться новый username.
                val live = _uiState.value
                // Built from live state, which also includes edits made while the username request
                // was in flight. Text fields are trimmed, and the birth date is converted to
                // yyyy-MM-dd; a value that will not parse is sent as an empty string.
                val request = UpdateProfileRequest(
                    display_name = live.displayName.trim(),
                    name = live.name.trim(),
                    last_name = live.lastName.trim(),
                    phone = live.phone.trim(),
                    phone_visible = live.phoneVisible,
                    birth_date = normalizeBirthDateForApi(live.birthDate).orEmpty(),
                    birth_date_visible = live.birthDateVisible,
                    about = live.about.trim(),
                    avatar_icon = live.avatarIcon.trim(),
                )
                log.iNow(
                    TAG,
                    "event=profile_save_start phone_present=${request.phone.isNotEmpty()} birth_present=${request.birth_date.isNotEmpty()} about_len=${request.about.length} avatar_set=${request.avatar_icon.isNotEmpty()}",
                    "Y",
                )
                val resp = authApi.updateProfile(request)
                if (resp.isSuccessful && resp.body() != null) {
                    val body = resp.body()!!
                    log.iNow(
                        TAG,
                        "event=profile_save_success username_len=${(body.username ?: "").length} phone_present=${(body.phone ?: "").isNotEmpty()} birth_present=${(body.birth_date ?: "").isNotEmpty()} about_len=${(body.about ?: "").length} avatar_set=${(body.avatar_icon ?: "").isNotEmpty()}",
                        "Y",
                    )
                    // The baseline and every editable field are rebuilt from the response, so
                    // edits typed while the request was pending are replaced by the saved values.
                    baseline = baselineOf(body)
                    _uiState.value = _uiState.value.copy(
                        email = body.email ?: "",
                        displayName = body.display_name ?: "",
                        name = body.name ?: "",
                        lastName = body.last_name ?: "",
                        username = body.username ?: "",
                        usernameInput = body.username ?: "",
                        phone = body.phone ?: "",
                        phoneVisible = body.phone_visible,
                        birthDate = formatBirthDateForInput(body.birth_date ?: ""),
                        birthDateVisible = body.birth_date_visible,
                        about = body.about ?: "",
                        avatarIcon = body.avatar_icon ?: "",
                        isUsernameAvailable = null,
                        isSaving = false,
                        usernameError = null,
                        displayNameError = null,
                        nameError = null,
                        lastNameError = null,
                        phoneError = null,
                        birthDateError = null,
                        aboutError = null,
                        errorRes = null,
                        saveSuccess = true,
                        // baseline только что взят из ответа сервера.
                        isDirty = false,
                    )
                    // Перезаливаем через ProfileRepository — observers подхватят обновление.
                    profileRepository.apply(body)
                } else {
                    // The raw error text is logged and then routed to a field by
                    // handleServerError.
                    val detail = resp.errorBody()?.string().orEmpty()
                    log.w(
                        TAG,
                        "event=profile_save_http_error code=${resp.code()} message=$detail",
                        "Y",
                    )
                    handleServerError(detail)
                }
            } catch (e: Exception) {
                log.e(
                    TAG,
                    "event=profile_save_exception type=${e.javaClass.simpleName} message=${e.message}",
                )
                // A thrown error after a successful username save leaves the new username in
                // state, with only the profile update reported as failed.
                _uiState.value = _uiState.value.copy(
                    isSaving = false,
                    errorRes = R.string.profile_err_save_failed,
                )
            }
        }
    }

    /**
     * Picks which field shows the server error by searching the raw body, first match wins. "last
     * name is too long" is tested before "name is too long" because the latter is a substring of
     * the former. A body that mentions both "display_name" and "phone" marks only the display
     * name.
     */
    private fun handleServerError(errorBody: String) {
        val current = _uiState.value
        val uiMsg = toUiErrorMessage(errorBody)
        when {
            errorBody.contains("display_name", ignoreCase = true) -> current.copy(
                isSaving = false,
                displayNameError = uiMsg,
            )
            errorBody.contains("phone", ignoreCase = true) -> current.copy(
                isSaving = false,
                phoneError = uiMsg,
            )
            errorBody.contains("birth_date", ignoreCase = true) -> current.copy(
                isSaving = false,
                birthDateError = uiMsg,
            )
            errorBody.contains("last name is too long", ignoreCase = true) -> current.copy(
                isSaving = false,
                lastNameError = uiMsg,
            )
            errorBody.contains("name is too long", ignoreCase = true) -> current.copy(
                isSaving = false,
                nameError = uiMsg,
            )
            errorBody.contains("last_name", ignoreCase = true) -> current.copy(
                isSaving = false,
                lastNameError = uiMsg,
            )
            errorBody.contains("about", ignoreCase = true) -> current.copy(
                isSaving = false,
                aboutError = uiMsg,
            )
            else -> current.copy(
                isSaving = false,
                errorRes = uiMsg,
            )
        }.let { _uiState.value = it }
    }

    /**
     * Defaults read current state, so each handler passes only its own field; any edit also clears
     * every field error and the save-success flag.
     */
    private fun updateProfileState(
        displayName: String = _uiState.value.displayName,
        name: String = _uiState.value.name,
        lastName: String = _uiState.value.lastName,
        phone: String = _uiState.value.phone,
        phoneVisible: Boolean = _uiState.value.phoneVisible,
        birthDate: String = _uiState.value.birthDate,
        birthDateVisible: Boolean = _uiState.value.birthDateVisible,
        about: String = _uiState.value.about,
        avatarIcon: String = _uiState.value.avatarIcon,
    ) {
        val stateBeforeBaseline = _uiState.value.copy(
            displayName = displayName,
            name = name,
            lastName = lastName,
            phone = phone,
            phoneVisible = phoneVisible,
            birthDate = birthDate,
            birthDateVisible = birthDateVisible,
            about = about,
            avatarIcon = avatarIcon,
            displayNameError = null,
            nameError = null,
            lastNameError = null,
            phoneError = null,
            birthDateError = null,
            aboutError = null,
            errorRes = null,
            saveSuccess = false,
        )
        _uiState.value = stateBeforeBaseline.copy(isDirty = computeDirty(stateBeforeBaseline))
    }

    /**
     * Lowercasing comes before filtering, so uppercase letters survive as lowercase while other
     * characters are dropped; the result is capped at 32.
     */
    private fun normalizeUsernameInput(input: String): String {
        val raw = input.trim().removePrefix("@").lowercase()
        val filtered = buildString {
            raw.forEach { ch ->
                if ((ch in 'a'..'z') || ch.isDigit() || ch == '_') append(ch)
            }
        }
        return filtered.take(32)
    }

    /**
     * Returns the first failing rule in order: length, first character, character set, reserved
     * list. For example "9abc" gets the start-letter error, not the charset one.
     */
    private fun validateUsername(username: String): Int? {
        // Пустое значение допустимо — формат не проверяем.
        if (username.isEmpty()) return null
        if (username.length > 32) return R.string.profile_err_username_too_long
        if (!username.first().isLetter()) return R.string.profile_err_username_start_letter
        if (!usernameRegex.matches(username)) return R.string.profile_err_username_charset
        if (username in reservedUsernames) return R.string.profile_err_username_reserved
        return null
    }

    /**
     * Field errors are cleared first and then set independently, so several fields can report
     * errors at once.
     */
    private fun validateProfile(state: ProfileUiState): ProfileUiState {
        var validated = state.copy(
            displayNameError = null,
            nameError = null,
            lastNameError = null,
            phoneError = null,
            birthDateError = null,
            aboutError = null,
        )
        // An empty display name is allowed; a non-blank one needs at least 3 characters after
        // trimming, so " ab " fails. The 40-character maximum is checked on the untrimmed length.
        if (state.displayName.isNotBlank() && state.displayName.trim().length < 3) {
            validated = validated.copy(displayNameError = R.string.profile_err_displayname_min)
        } else if (state.displayName.length > 40) {
            validated = validated.copy(displayNameError = R.string.profile_err_displayname_max)
        }
        if (state.phone.isNotBlank() && !PHONE_REGEX.matches(state.phone.trim())) {
            validated = validated.copy(phoneError = R.string.profile_err_phone_format)
        }
        // Blank dates pass; any other value must convert through normalizeBirthDateForApi.
        if (state.birthDate.isNotBlank() && normalizeBirthDateForApi(state.birthDate) == null) {
            validated = validated.copy(birthDateError = R.string.profile_err_birthdate_format)
        }
        if (state.name.length > 80) {
            validated = validated.copy(nameError = R.string.profile_err_name_too_long)
        }
        if (state.lastName.length > 80) {
            validated = validated.copy(lastNameError = R.string.profile_err_lastname_too_long)
        }
        if (state.about.length > 70) {
            validated = validated.copy(aboutError = R.string.profile_err_about_max)
        }
        return validated
    }

    /**
     * Returns "" for an empty value, meaning no date, and null for a value that cannot be parsed.
     * Strict parsing rejects impossible dates such as "31.02.1990", while "17.05.1990" becomes
     * "1990-05-17".
     */
    private fun normalizeBirthDateForApi(raw: String): String? {
        val value = raw.trim()
        if (value.isEmpty()) return ""
        // A two-digit year would parse as year 0019, so the year must have four digits.
        if (!Regex("\\d{4}").containsMatchIn(value)) return null
        // Both the masked input form and the API form are accepted, in that order.
        val formatters = listOf("dd.MM.yyyy", "yyyy-MM-dd")
        formatters.forEach { pattern ->
            try {
                val parsed = SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(value)
                if (parsed != null) return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(parsed)
            } catch (_: ParseException) {
                // keep trying
            }
        }
        return null
    }

    /**
     * Masks a raw value digit by digit without checking that it is a date; used when a server
     * value fits neither date pattern.
     */
    private fun formatBirthDateInput(raw: String): String {
        val digits = raw.filter { it.isDigit() }.take(8)
        return when {
            digits.length <= 2 -> digits
            digits.length <= 4 -> "${digits.substring(0, 2)}.${digits.substring(2)}"
            else -> "${digits.substring(0, 2)}.${digits.substring(2, 4)}.${digits.substring(4)}"
        }
    }

    /**
     * Same mask as formatBirthDateInput, but for digits the caller has already filtered and capped
     * at 8: "170519" becomes "17.05.19".
     */
    private fun formatBirthDateWithMask(digits: String): String =
        when {
            digits.isEmpty() -> ""
            digits.length <= 2 -> digits
            digits.length <= 4 -> "${digits.substring(0, 2)}.${digits.substring(2)}"
            else -> "${digits.substring(0, 2)}.${digits.substring(2, 4)}.${digits.substring(4, minOf(8, digits.length))}"
        }

    /**
     * Converts a server date to dd.MM.yyyy for the input field, trying both patterns strictly. A
     * value neither pattern accepts falls back to the digit mask, so "1990/5/17" becomes
     * "19.90.517".
     */
    private fun formatBirthDateForInput(raw: String): String {
        val value = raw.trim()
        if (value.isEmpty()) return ""
        val formatters = listOf("dd.MM.yyyy", "yyyy-MM-dd")
        formatters.forEach { pattern ->
            try {
                val parsed = SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(value)
                if (parsed != null) return SimpleDateFormat("dd.MM.yyyy", Locale.US).format(parsed)
            } catch (_: ParseException) {
                // keep trying
            }
        }
        return formatBirthDateInput(value)
    }

    /** Сопоставляет текст ошибки сервера со строковым ресурсом. */
    private fun toUiErrorMessage(message: String): Int = when {
        // Order matters: the display-name-specific "already taken" is matched before the generic
        // one, and "Last name is too long" before "Name is too long". Any text containing
        // "required" maps to the username-required message, and unmatched text maps to the generic
        // save failure.
        message.contains("Display name is already taken", ignoreCase = true) -> R.string.profile_err_displayname_taken
        message.contains("already taken", ignoreCase = true) -> R.string.profile_err_username_taken
        message.contains("reserved", ignoreCase = true) -> R.string.profile_err_username_reserved
        message.contains("required", ignoreCase = true) -> R.string.profile_err_username_required
        message.contains("start with a latin letter", ignoreCase = true) -> R.string.profile_err_username_start_letter
        message.contains("lowercase latin letters", ignoreCase = true) -> R.string.profile_err_username_charset
        message.contains("Phone is invalid", ignoreCase = true) -> R.string.profile_err_phone_invalid
        message.contains("Display name is invalid", ignoreCase = true) -> R.string.profile_err_displayname_range
        message.contains("Birth date is invalid", ignoreCase = true) -> R.string.profile_err_birthdate_invalid
        message.contains("About is too long", ignoreCase = true) -> R.string.profile_err_about_max
        message.contains("Last name is too long", ignoreCase = true) -> R.string.profile_err_lastname_too_long
        message.contains("Name is too long", ignoreCase = true) -> R.string.profile_err_name_too_long
        message.contains("Avatar icon is invalid", ignoreCase = true) -> R.string.profile_err_avatar_invalid
        else -> R.string.profile_err_save_failed
    }

    /**
     * Сбрасывает флаг показа предложения Premium для зарезервированного ника.
     */
    fun consumeUsernameUpsell() {
        // Called by the screen once the upsell has been shown, so it does not appear again on the
        // next state emission.
        _uiState.value = _uiState.value.copy(isUsernamePremiumReservedUpsell = false)
    }

    /** Последний известный серверный снимок редактируемых полей. */
    private data class EditableBaseline(
        val displayName: String,
        val name: String,
        val lastName: String,
        val username: String,
        val phone: String,
        val phoneVisible: Boolean,
        val birthDate: String,
        val birthDateVisible: Boolean,
        val about: String,
        val avatarIcon: String,
    )
}
