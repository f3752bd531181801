/*
 * Holds everything the profile screen shows as one immutable value, with every field defaulted so
 * a bare instance starts with isLoading true and all text empty. Changes are made by building a
 * new instance, typically through the data class copy. Each error field holds a string resource
 * id, and null means no message to show.
 */
package ru.selnenor.ui.profile

import androidx.annotation.StringRes
import androidx.compose.runtime.Immutable

/**
 * Marking the class Immutable lets Compose skip recomposition when an equal instance arrives.
 * Every field is a val, so that promise depends on new states always being new instances.
 * isUsernameAvailable is a nullable Boolean, so null is a third state separate from both true and
 * false.
 */
@Immutable
data class ProfileUiState(
    val email: String = "",
    val displayName: String = "",
    val name: String = "",
    val lastName: String = "",
    val username: String = "",
    val usernameInput: String = "",
    val phone: String = "",
    val phoneVisible: Boolean = false,
    val birthDate: String = "",
    val birthDateVisible: Boolean = false,
    val about: String = "",
    val avatarIcon: String = "",
    val avatarUrl: String = "",
    val isAvatarUploading: Boolean = false,
    val isUsernameAvailable: Boolean? = null,
    val isCheckingUsername: Boolean = false,
    val isUsernamePremiumReserved: Boolean = false,
    val isUsernamePremiumReservedUpsell: Boolean = false,
    val isSaving: Boolean = false,
    @StringRes val usernameError: Int? = null,
    @StringRes val displayNameError: Int? = null,
    @StringRes val nameError: Int? = null,
    @StringRes val lastNameError: Int? = null,
    @StringRes val phoneError: Int? = null,
    @StringRes val birthDateError: Int? = null,
    @StringRes val aboutError: Int? = null,
    @StringRes val errorRes: Int? = null,
    val saveSuccess: Boolean = false,
    val isDirty: Boolean = false,
    val isLoading: Boolean = true,
    val isPremium: Boolean = false,
    val emojiStatus: String = ""
)
