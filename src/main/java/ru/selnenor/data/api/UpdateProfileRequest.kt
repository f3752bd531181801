/*
 * Bundles the profile fields for an update request, with visibility flags for the phone and birth
 * date.
 */
package ru.selnenor.data.api

data class UpdateProfileRequest(
    val display_name: String,
    val name: String,
    val last_name: String,
    val phone: String,
    val phone_visible: Boolean,
    val birth_date: String,
    val birth_date_visible: Boolean,
    val about: String,
    val avatar_icon: String,
)
