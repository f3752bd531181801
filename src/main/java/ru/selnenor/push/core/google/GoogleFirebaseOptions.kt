/*
 * Carries the Firebase project settings plus an enabled switch that GooglePushRuntime checks
 * before starting anything.
 */
package ru.selnenor.push.core.google

data class GoogleFirebaseOptions(
    val enabled: Boolean,
    val projectId: String,
    val applicationId: String,
    val apiKey: String,
    val projectNumber: String,
    val storageBucket: String,
)
