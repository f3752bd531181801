/*
 * Two stages of the auth screen; each picks its own title, subtitle and pane.
 */
package ru.selnenor.ui.auth

enum class AuthStep {
    EMAIL,
    CODE,
}
