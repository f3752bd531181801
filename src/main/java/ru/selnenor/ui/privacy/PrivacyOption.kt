/*
 * Pairs a privacy setting value with string resource IDs for its label and description.
 */
package ru.selnenor.ui.privacy

internal data class PrivacyOption(
    val value: String,
    val labelRes: Int,
    val descriptionRes: Int,
)
