package ru.selnenor.ui.quests

import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Funnel of the first-run "quest": welcome, sign-in, profile onboarding and the permission steps.
 * Each step is written to logcat as one `event=quest_*` line and kept in [events] for the current
 * process, so a run can tell how far a user got.
 */
object QuestAnalytics {

    /** Where a step was reached from. */
    enum class Source(val key: String) {
        ONBOARDING("onboarding"),
        SETTINGS("settings"),
        DEEP_LINK("deep_link"),
    }

    private const val TAG = "QuestAnalytics"

    private val _events = MutableStateFlow<List<String>>(emptyList())

    /** Every step reported in this process, oldest first. */
    val events: StateFlow<List<String>> = _events.asStateFlow()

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
        _events.update { it + line }
        Log.i(TAG, line)
    }
}
