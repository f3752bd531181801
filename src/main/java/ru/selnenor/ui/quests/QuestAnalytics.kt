package ru.selnenor.ui.quests

import android.util.Log

/**
 * Funnel of the first-run "quest": welcome, sign-in, profile onboarding and the permission steps.
 * Each step is written to logcat as one `event=quest_*` line, so a run can tell how far a user got.
 */
object QuestAnalytics {

    /** Where a step was reached from. */
    enum class Source(val key: String) {
        ONBOARDING("onboarding"),
    }

    private const val TAG = "QuestAnalytics"

    /** The welcome screen was shown. */
    fun welcomeStarted() = record("event=quest_welcome_started")

    /** The sign-in screen (or a magic-link sign-in) was shown. */
    fun authStarted(source: Source) = record("event=quest_auth_started source=${source.key}")

    /** Profile onboarding was shown. */
    fun onboardingStarted(source: Source) = record("event=quest_onboarding_started source=${source.key}")

    /** Permission step [step] was shown: 0 is the permission wizard, 1 the push setup. */
    fun permissionCheck(step: Int, source: Source) =
        record("event=quest_permission_check step=$step source=${source.key}")

    private fun record(line: String) {
        Log.i(TAG, line)
    }
}
