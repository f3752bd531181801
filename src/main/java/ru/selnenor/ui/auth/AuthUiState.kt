/*
 * Immutable auth screen snapshot; its defaults give an empty EMAIL step with no error, loading or
 * cooldown.
 */
package ru.selnenor.ui.auth

data class AuthUiState(
    val email: String = "",
    val code: String = "",
    val isLoading: Boolean = false,
    val error: AuthError? = null,
    val step: AuthStep = AuthStep.EMAIL,
    val isSuccess: Boolean = false,
    val resendCooldownSec: Int = 0,
)
