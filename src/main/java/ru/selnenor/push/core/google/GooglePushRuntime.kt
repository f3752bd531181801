/*
 * Starts Firebase from GoogleFirebaseOptions unless the options are disabled or some FirebaseApp
 * already exists. It reports the outcome as a Boolean instead of throwing.
 */
package ru.selnenor.push.core.google

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import ru.selnenor.push.core.PushLogSink

object GooglePushRuntime {

    private const val TAG = "GooglePushRuntime"

    fun ensureInitialized(
        context: Context,
        options: GoogleFirebaseOptions,
        logSink: PushLogSink? = null,
    ): Boolean {
        if (!options.enabled) {
            logSink?.warn("google_push_runtime_disabled")
            return false
        }

        val applicationContext = context.applicationContext
        // Any existing app counts as initialized, whatever its settings. In that case the supplied
        // options are ignored and nothing is logged.
        if (FirebaseApp.getApps(applicationContext).isNotEmpty()) {
            return true
        }

        return try {
            // The project number is passed to Firebase as the GCM sender id.
            val firebaseOptions = FirebaseOptions.Builder()
                .setProjectId(options.projectId)
                .setApplicationId(options.applicationId)
                .setApiKey(options.apiKey)
                .setGcmSenderId(options.projectNumber)
                .setStorageBucket(options.storageBucket)
                .build()

            FirebaseApp.initializeApp(applicationContext, firebaseOptions)
            logSink?.info(
                "google_push_runtime_initialized",
                mapOf(
                    "project_id" to options.projectId,
                    "application_id" to options.applicationId,
                ),
            )
            true
        } catch (error: Throwable) {
            // Errors from building the options or from initializeApp become false with no log
            // entry, so callers see only the Boolean.
            false
        }
    }
}
