package ru.selnenor.ui.privacy

/**
 * Privacy settings error surface.
 */
sealed interface PrivacyError {
    /** Failed to read settings; [code] carries the failure code. */
    data class LoadFailed(val code: Int) : PrivacyError

    /** Failed to save changes; [code] carries the failure code. */
    data class SaveFailed(val code: Int) : PrivacyError

    /** Transport failure on read. */
    object NetworkLoad : PrivacyError

    /** Transport failure on write. */
    object NetworkSave : PrivacyError
}
