package ru.selnenor.ui.privacy

/**
 * Specific-people privacy exception error surface.
 */
sealed interface PrivacyExceptionsError {
    /** Transport failure. */
    object Network : PrivacyExceptionsError

    /**
     * Failed to load exceptions; [code] carries the failure code. Transport failures use [Network]
     * instead.
     */
    data class LoadFailed(val code: Int) : PrivacyExceptionsError

    /** Failed to add an exception; [code] carries the failure code. */
    data class AddFailed(val code: Int) : PrivacyExceptionsError

    /** Failed to remove an exception; [code] carries the failure code. */
    data class RemoveFailed(val code: Int) : PrivacyExceptionsError
}
