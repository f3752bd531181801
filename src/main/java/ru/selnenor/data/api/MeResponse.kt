/*
 * Holds one account's id, role and profile fields, with flags for whether phone and birth date are
 * shown; field names stay in snake_case.
 */
package ru.selnenor.data.api

/**
 * Only user_id and role are required, and every other field defaults to null or false, so a
 * payload without them still builds.
 */
data class MeResponse(
    val user_id: String,
    val role: String,
    val email: String? = null,
    val display_name: String? = null,
    val name: String? = null,
    val last_name: String? = null,
    val username: String? = null,
    val phone: String? = null,
    val phone_visible: Boolean = false,
    val birth_date: String? = null,
    val birth_date_visible: Boolean = false,
    val about: String? = null,
    val avatar_icon: String? = null,
    val avatar_url: String? = null,
    val is_test_account: Boolean = false,
)
