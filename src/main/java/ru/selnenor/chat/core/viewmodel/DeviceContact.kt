/*
 * Plain value holding a device contact's id, name and phone, all non-null strings.
 */
package ru.selnenor.chat.core.viewmodel

data class DeviceContact(
    val id: String,
    val name: String,
    val phone: String
)
