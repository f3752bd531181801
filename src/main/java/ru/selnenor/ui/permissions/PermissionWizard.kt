/*
 * Walks the user through a fixed sequence of permission groups, one full screen per group, and
 * then hands control back through onFinished. PermissionWizard filters WIZARD_GROUPS once into the
 * groups still to grant. It keeps a saveable step index into that list and re-reads grant states
 * whenever the activity resumes or a runtime permission dialog returns. The top-level helpers
 * requestCurrent, advance, exitWizard, confirmExit, dismissWarn and goBack change that shared step
 * and warning state. Moving the step past the last group shows FinalPane and triggers onFinished,
 * while StepPane and FinalPane only render state and report clicks.
 */
package ru.selnenor.ui.permissions

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import ru.selnenor.MainActivity
import ru.selnenor.R
import ru.selnenor.data.device.AutostartAdvisor
import ru.selnenor.permissions.AppPermission
import ru.selnenor.permissions.AppPermissions
import ru.selnenor.platform.core.logging.LogCollector
import ru.selnenor.ui.i18n.findActivity
import ru.selnenor.ui.theme.LocalAppColors

// Reported with perm_wizard_finished so the installed build can be identified from the log.
private const val BUILD_MARKER = "2026-08-01-permwizard-r5"

/**
 * Log tag for every event line this wizard writes through LogCollector.iNow.
 */
private const val TAG = "PermWizard"

/**
 * Defines the order of the wizard's steps: each inner list becomes one screen, and only the MIUI
 * lock-screen and background-popup pair shares a screen. LOCATION and BLUETOOTH appear in no
 * group, so the wizard never shows them even though the two lookup functions below cover them.
 * Groups emptied by filtering are dropped, so a step index refers to the filtered list, not to
 * this one.
 */
private val WIZARD_GROUPS: List<List<AppPermission>> = listOf(
    listOf(AppPermission.NOTIFICATIONS),
    listOf(AppPermission.FULL_SCREEN_INTENT),
    listOf(AppPermission.MIUI_LOCK_SCREEN, AppPermission.MIUI_BACKGROUND_POPUP),
    listOf(AppPermission.AUTOSTART),
    listOf(AppPermission.MICROPHONE),
    listOf(AppPermission.CAMERA),
    listOf(AppPermission.CONTACTS),
    listOf(AppPermission.MEDIA),
)

/** Localized toggle label for the combined MIUI screen. */
private fun miuiToggleLabelRes(p: AppPermission): Int = when (p) {
    // Any permission other than MIUI_LOCK_SCREEN gets the popup label. StepPane calls this only
    // for multi-permission groups, which in WIZARD_GROUPS means the MIUI pair.
    AppPermission.MIUI_LOCK_SCREEN -> R.string.perm_wizard_toggle_lockscreen
    else -> R.string.perm_wizard_toggle_popup
}

/** Icon and copy for a permission card. */
fun permissionUiMeta(p: AppPermission): PermissionUiMeta = when (p) {
    // This when is used as an expression with no else branch, so Kotlin requires it to cover every
    // AppPermission; a new permission needs an entry here. Only the two MIUI entries pass the
    // fourth, hint argument, which StepPane shows in a card below the description.
    AppPermission.MIUI_LOCK_SCREEN -> PermissionUiMeta(
        Icons.Default.Lock,
        R.string.settings_reliability_lockscreen_title,
        R.string.settings_reliability_lockscreen_desc,
        R.string.miui_hint_lockscreen,
    )

    AppPermission.NOTIFICATIONS -> PermissionUiMeta(
        Icons.Default.Notifications,
        R.string.onboarding_perm_notifications_title,
        R.string.onboarding_perm_notifications_desc,
    )

    AppPermission.FULL_SCREEN_INTENT -> PermissionUiMeta(
        Icons.Default.Call,
        R.string.essential_setup_fullscreen_title,
        R.string.settings_reliability_fullscreen_desc,
    )

    AppPermission.MIUI_BACKGROUND_POPUP -> PermissionUiMeta(
        Icons.Default.PictureInPicture,
        R.string.settings_reliability_popup_title,
        R.string.settings_reliability_popup_desc,
        R.string.miui_hint_popup,
    )

    AppPermission.AUTOSTART -> PermissionUiMeta(
        Icons.Default.RestartAlt,
        R.string.settings_reliability_autostart_title,
        R.string.essential_setup_autostart_desc,
    )

    AppPermission.MICROPHONE -> PermissionUiMeta(
        Icons.Default.Mic,
        R.string.perm_wizard_mic_title,
        R.string.perm_wizard_mic_desc,
    )

    AppPermission.CAMERA -> PermissionUiMeta(
        Icons.Default.Videocam,
        R.string.perm_wizard_camera_title,
        R.string.perm_wizard_camera_desc,
    )

    AppPermission.CONTACTS -> PermissionUiMeta(
        Icons.Default.Contacts,
        R.string.onboarding_perm_contacts_title,
        R.string.onboarding_perm_contacts_desc,
    )

    AppPermission.MEDIA -> PermissionUiMeta(
        Icons.Default.Image,
        R.string.onboarding_perm_media_title,
        R.string.onboarding_perm_media_desc,
    )

    // LOCATION and BLUETOOTH are in no WIZARD_GROUPS entry, so the wizard itself never renders
    // these two cards.
    AppPermission.LOCATION -> PermissionUiMeta(
        Icons.Default.LocationOn,
        R.string.perm_location_title,
        R.string.perm_location_desc,
    )

    AppPermission.BLUETOOTH -> PermissionUiMeta(
        Icons.Default.Bluetooth,
        R.string.perm_bluetooth_title,
        R.string.perm_bluetooth_desc,
    )
}

/** Short "what won't work" phrase — for the skip-warning dialog. */
fun permissionConsequenceRes(p: AppPermission): Int = when (p) {
    // The wizard looks these up only for permissions still missing from the current step onward,
    // one bullet per permission in the exit warning.
    AppPermission.MIUI_LOCK_SCREEN -> R.string.perm_consequence_lockscreen
    AppPermission.NOTIFICATIONS -> R.string.perm_consequence_notifications
    AppPermission.FULL_SCREEN_INTENT -> R.string.perm_consequence_fullscreen
    AppPermission.MIUI_BACKGROUND_POPUP -> R.string.perm_consequence_popup
    AppPermission.AUTOSTART -> R.string.perm_consequence_autostart
    AppPermission.MICROPHONE -> R.string.perm_consequence_mic
    AppPermission.CAMERA -> R.string.perm_consequence_camera
    AppPermission.CONTACTS -> R.string.perm_consequence_contacts
    AppPermission.MEDIA -> R.string.perm_consequence_media
    AppPermission.LOCATION -> R.string.perm_consequence_location
    AppPermission.BLUETOOTH -> R.string.perm_consequence_bluetooth
}

/**
 * Permission wizard: one permission group per full screen, with a back button and a
 * "not now" action. Groups that are already granted are filtered out. Once the last
 * group is passed, [onFinished] is called; while [submitting] or on [error] the final
 * screen is shown.
 *
 * [entryOnly] limits the wizard to permissions required at entry
 * (see [AppPermissions.isEntryRequired]).
 */
@Composable
fun PermissionWizard(
    submitting: Boolean = false,
    error: String? = null,
    entryOnly: Boolean = false,
    onFinished: () -> Unit,
    onExitBack: () -> Unit,
    /** Reports leaving the wizard: the reason plus the current notification and
     *  full-screen grant states. */
    onExit: (reason: String, notificationsGranted: Boolean, fullScreenGranted: Boolean) -> Unit = { _, _, _ -> },
) {
    // Everything below is derived from step, resumeTick and a few saveable flags; the composables
    // only read them, and the helper functions write them.
    val colors = LocalAppColors.current
    val context = LocalContext.current
    // `as?`: the host activity is not always a MainActivity.
    val activity = context.findActivity() as? ru.selnenor.MainActivity
    // With no MainActivity host the collector is null, so logging is skipped, and the state
    // refresh and special-permission requests made through activity do nothing.
    val collector = activity?.logCollector

    // Applicable, not yet granted permissions; in entry-only mode only those required at entry.
    val groups = rememberSaveable(entryOnly) {
        // Computed once per entryOnly value and then saved, so a group granted later outside the
        // wizard keeps its step; the allDone effect then passes it automatically. Example: if only
        // notifications were already granted, the list starts at the full-screen group, which
        // becomes step 0. If every group is filtered out, the list is empty and step 0 lands
        // straight on the final pane.
        WIZARD_GROUPS.map { g ->
            g.filter { p ->
                AppPermissions.isApplicable(context, p) &&
                    !AppPermissions.isGranted(context, p) &&
                    (!entryOnly || AppPermissions.isEntryRequired(p))
            }
        }.filter { it.isNotEmpty() }
    }

    // Saveable so that a configuration change does not reset the wizard to the first step.
    val stepState = rememberSaveable { mutableIntStateOf(0) }
    // step runs from 0 to groups.size. The value groups.size means past the last group, which
    // shows FinalPane and lets the finish effect run.
    var step by stepState
    // Bumped after returning from a system dialog or settings, so grant states are re-read.
    var resumeTick by remember { mutableIntStateOf(0) }
    // Guards against calling onFinished more than once.
    var finished by remember { mutableStateOf(false) }
    // Last step for which perm_wizard_step_shown was logged.
    var lastShownStep by rememberSaveable { mutableIntStateOf(-1) }

    // Exit warning dialog listing the permissions that would stay missing.
    val warnVisible = rememberSaveable { mutableStateOf(false) }

    // Re-read permission states whenever the activity resumes (returning from a dialog or settings).
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner so the observer moves with it, and removed on dispose so no
    // stale observer keeps bumping state.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                activity?.updatePermissionStates("perm_wizard_resume")
                // resumeTick is a key of states, remainingMissing and deniedForever, so
                // incrementing it makes all three re-check grants.
                resumeTick++
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Runtime permission dialog: the result itself is ignored, the states are re-read instead.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        activity?.updatePermissionStates("perm_wizard_result")
        resumeTick++
    }

    // currents is the group for the current step, or null once step reaches groups.size. Null is
    // the signal for the final pane and for finishing.
    val currents = groups.getOrNull(step)
    // One grant flag per permission, in the group's order, so StepPane can index it like the
    // group. It is recomputed only when the group or resumeTick changes.
    val states = remember(currents, resumeTick) {
        currents?.map { AppPermissions.isGranted(context, it) }.orEmpty()
    }
    // An empty states list never counts as done, so a null group cannot trigger an advance.
    val allDone = currents != null && states.isNotEmpty() && states.all { it }
    // Whether any permission in the current group is marked critical. It decides whether skipping
    // and refusing are reported through onExit.
    val hasCritical = currents?.any { it.critical } == true

    // Advance automatically once the whole group is granted.
    LaunchedEffect(currents, allDone) {
        if (currents == null) return@LaunchedEffect
        // Moves exactly one step per completed group. The new currents relaunches this effect, so
        // consecutive granted groups are passed one after another. Example: with 3 groups and
        // group 0 granted the step becomes 1, and if group 1 is granted too, it becomes 2.
        if (allDone) advance(currents, collector, stepState, "granted")
    }
    // Logs each shown step once.
    androidx.compose.runtime.LaunchedEffect(currents) {
        val group = currents ?: return@LaunchedEffect
        // lastShownStep is saveable, so a configuration change does not log the same step twice.
        // Going back to an earlier step logs it again because the index differs.
        if (lastShownStep == step) return@LaunchedEffect
        lastShownStep = step
        collector?.iNow(
            TAG,
            "event=perm_wizard_step_shown step=${group.stepName()} index=$step total=${groups.size}",
            sendToServer = "Y",
        )
        // On ColorOS-family devices AutostartAdvisor is told the autostart prompt was shown;
        // confirmExit reports the matching dismissal.
        if (AppPermission.AUTOSTART in group && activity != null && AutostartAdvisor.isColorOsFamily) {
            AutostartAdvisor.onPromptShown(activity, activity.logCollector)
        }
    }

    // Past the last step: finish once, unless a submit is running or has failed.
    LaunchedEffect(currents, error, submitting) {
        // Runs only past the last group, and waits while a submit is running or has failed.
        // finished stops onFinished from being called again when submitting or error change.
        if (currents == null && !finished && !submitting && error == null) {
            finished = true
            PermissionNagGate.shownThisProcess = true
            collector?.iNow(
                TAG,
                "event=perm_wizard_finished steps=${groups.size} missing_critical=${AppPermissions.missingCritical(context).size} build_marker=$BUILD_MARKER",
                sendToServer = "Y",
            )
            onFinished()
        }
        // Clearing finished on error lets a later pass finish again. Example: onFinished starts a
        // submit that fails, so error is set and finished becomes false; once the host clears
        // error with submitting false, this effect relaunches and calls onFinished a second time.
        if (error != null) finished = false
    }

    // Permissions from the current step on that are still missing; only while the warning is visible.
    val remainingMissing = remember(warnVisible.value, step, resumeTick) {
        // Grants are checked only while the warning is visible, and drop(step) includes the
        // current group. Example: with groups of sizes 1, 2 and 1 at step 1 and one pair member
        // granted, the list holds the other pair member plus the last group's permission if it is
        // still missing.
        if (!warnVisible.value) emptyList()
        else groups.drop(step).flatten().filter { !AppPermissions.isGranted(context, it) }
    }

    // Whether the runtime request of the current step has been launched at least once.
    val launched = rememberSaveable(step) { mutableStateOf(false) }
    // Denied forever: asked at least once, still not granted and no rationale is to be shown.
    val deniedForever = remember(currents, resumeTick, launched.value) {
        // singleOrNull returns null for the MIUI pair, so a multi-permission group never counts as
        // denied forever.
        currents?.singleOrNull()?.let { p ->
            val runtimes = AppPermissions.runtimePermissions(p)
            launched.value && activity != null && runtimes.isNotEmpty() &&
                !AppPermissions.isGranted(context, p) &&
                runtimes.none { activity.shouldShowRequestPermissionRationale(it) }
        } ?: false
    }

    // Back decrements step. On the first step it calls onExitBack instead, and while submitting it
    // does nothing.
    val onBack = { goBack(submitting, onExitBack, stepState) }
    // "Not now" opens the exit warning first.
    val onSkip = { exitWizard(currents, groups, collector, hasCritical, onExit, context, warnVisible, stepState) }
    // hasCritical goes to exitWizard as reportSkip and to confirmExit, so onExit is called only
    // for groups that contain a critical permission.
    val onConfirmExit = { confirmExit(currents, activity, hasCritical, onExit, context, collector, groups, warnVisible, stepState) }
    val cancelExit = { dismissWarn(collector, warnVisible) }

    // System back goes through the same goBack logic as the on-screen arrow.
    BackHandler { onBack() }

    Box(modifier = Modifier.fillMaxSize().background(colors.scaffold)) {
        // The step index capped at groups.size. Any key without a group renders FinalPane.
        val key = step.coerceAtMost(groups.size)
        // A higher key slides in from the right and pushes the old pane left, and a lower key does
        // the reverse, so going back reverses the motion; every part lasts 220 ms.
        AnimatedContent(
            targetState = key,
            transitionSpec = {
                if (targetState > initialState) {
                    (slideInHorizontally(tween(220)) { it / 2 } + fadeIn(tween(220))) togetherWith
                        (slideOutHorizontally(tween(220)) { -it / 4 } + fadeOut(tween(220)))
                } else {
                    (slideInHorizontally(tween(220)) { -it / 2 } + fadeIn(tween(220))) togetherWith
                        (slideOutHorizontally(tween(220)) { it / 4 } + fadeOut(tween(220)))
                }
            },
            label = "perm-wizard-step",
        ) { target ->
            val paneGroup = groups.getOrNull(target)
            if (paneGroup != null) {
                StepPane(
                    group = paneGroup,
                    index = target + 1,
                    total = groups.size,
                    deniedForever = deniedForever,
                    granted = states,
                    onPrimary = { requestCurrent(currents, collector, deniedForever, activity, launcher, context, launched) },
                    onSkip = onSkip,
                    onBack = onBack,
                )
            } else {
                // FinalPane's button calls onFinished directly, bypassing the finished flag; it
                // appears only with an error, so it acts as a manual retry.
                FinalPane(
                    busy = submitting,
                    error = error,
                    onDone = onFinished,
                )
            }
        }

        // Exit warning over the current step, listing the consequences of each missing permission.
        if (warnVisible.value && currents != null) {
            androidx.compose.material3.AlertDialog(
                containerColor = colors.dialogBg,
                onDismissRequest = { cancelExit() },
                confirmButton = {
                    androidx.compose.material3.TextButton(onClick = { onConfirmExit() }) {
                        androidx.compose.material3.Text(
                            stringResource(R.string.perm_wizard_warn_skip),
                            color = colors.textSecondary,
                        )
                    }
                },
                dismissButton = {
                    androidx.compose.material3.TextButton(onClick = { cancelExit() }) {
                        androidx.compose.material3.Text(
                            stringResource(R.string.perm_wizard_warn_back),
                            color = colors.primary,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                },
                title = {
                    androidx.compose.material3.Text(
                        stringResource(R.string.perm_wizard_warn_title),
                        color = colors.textPrimary,
                        fontWeight = FontWeight.Bold,
                    )
                },
                text = {
                    androidx.compose.foundation.layout.Column {
                        androidx.compose.material3.Text(
                            stringResource(R.string.perm_wizard_warn_intro),
                            color = colors.textSecondary,
                            fontSize = 14.sp,
                        )
                        // One bullet per missing permission; an empty list leaves only the intro
                        // text.
                        for (p in remainingMissing) {
                            androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
                            androidx.compose.foundation.layout.Row {
                                androidx.compose.material3.Text(
                                    "•",
                                    color = colors.error,
                                    fontSize = 14.sp,
                                    lineHeight = 19.sp,
                                )
                                androidx.compose.foundation.layout.Spacer(Modifier.size(8.dp))
                                androidx.compose.material3.Text(
                                    text = stringResource(permissionConsequenceRes(p)),
                                    color = colors.textPrimary,
                                    fontSize = 14.sp,
                                    lineHeight = 19.sp,
                                )
                            }
                        }
                    }
                },
            )
        }
    }
}

/** Name of the group for the log: "microphone" or "miui_lock_screen+miui_background_popup". */
private fun List<AppPermission>.stepName(): String =
    joinToString("+") { it.name.lowercase() }

/** Logs the finished step and moves to the next one. */
private fun advance(
    currents: List<AppPermission>?,
    collector: LogCollector?,
    step: MutableIntState,
    reason: String,
) {
    // A null group means the wizard is already past the end, so nothing is logged or advanced.
    currents ?: return
    collector?.iNow(TAG, "event=perm_wizard_step_done step=${currents.stepName()} reason=$reason", sendToServer = "Y")
    // The group at the new index, or null past the end, becomes currents on the next composition.
    step.intValue = step.intValue + 1
}

/**
 * Requests the first not yet granted permission of the group: special permissions via the
 * MainActivity helpers, runtime ones via [launcher]. When denied forever, opens the app info.
 */
internal fun requestCurrent(
    currents: List<AppPermission>?, collector: LogCollector?, deniedForever: Boolean,
    activity: ru.selnenor.MainActivity?,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: android.content.Context, launched: androidx.compose.runtime.MutableState<Boolean>,
) {
    currents ?: return
    collector?.iNow(TAG, "event=perm_wizard_request step=${currents.stepName()} denied_forever=$deniedForever", sendToServer = "Y")
    if (!deniedForever) {
        // Falls back to the first permission when all are already granted, so target is never
        // null. Example: in the MIUI pair with lock screen granted, this targets the popup
        // setting.
        val target = currents.firstOrNull { !AppPermissions.isGranted(context, it) } ?: currents.first()
        when (target) {
            AppPermission.NOTIFICATIONS -> activity?.requestNotificationAccess()
            AppPermission.FULL_SCREEN_INTENT -> activity?.requestFullScreenIntentPermission()
            // Only the lock-screen call passes a hint string resource; the popup call below uses
            // the same settings helper without one.
            AppPermission.MIUI_LOCK_SCREEN -> activity?.openMiuiPermissionSettings(R.string.miui_hint_lockscreen)

            AppPermission.MIUI_BACKGROUND_POPUP -> activity?.openMiuiPermissionSettings()
            // Autostart has no runtime dialog; Xiaomi has its own settings screen.
            AppPermission.AUTOSTART ->
                if (AppPermissions.isXiaomiBrand) activity?.openMiuiAutostartSettings()
                else activity?.openAutostartSettings()

            else -> {
                // Any other permission goes through the runtime dialog; one with no runtime names
                // leaves the tap with no effect.
                val rt = AppPermissions.runtimePermissions(target)
                if (rt.isNotEmpty()) {
                    // Remember that we asked, so a later missing rationale means "denied forever".
                    launched.value = true
                    launcher.launch(rt.toTypedArray())
                }
            }
        }
    } else {
        // The system will not show the runtime dialog again after a permanent denial, so the app
        // info screen is opened for a manual grant.
        activity?.openAppInfo()
    }
}

/** Shows the exit warning and logs how many permissions would stay missing. */
internal fun exitWizard(
    currents: List<AppPermission>?, groups: List<List<AppPermission>>, collector: LogCollector?,
    reportSkip: Boolean,
    onExit: (reason: String, notificationsGranted: Boolean, fullScreenGranted: Boolean) -> Unit,
    context: android.content.Context,
    showWarn: androidx.compose.runtime.MutableState<Boolean>, step: androidx.compose.runtime.MutableIntState,
) {
    currents ?: return
    // Opening the warning only shows it; the step changes only in confirmExit.
    showWarn.value = true
    // Counts missing permissions from the current group to the end. Example: at step 2 of 5 groups
    // it checks groups 2, 3 and 4.
    val remaining = groups.drop(step.intValue).flatten().count { !AppPermissions.isGranted(context, it) }
    collector?.iNow(TAG, "event=perm_wizard_warn_shown step=${currents.stepName()} missing=$remaining", sendToServer = "Y")
    // Fires when the warning opens, before the user decides, so "shown_from_skip" is reported even
    // if they then choose to stay.
    if (reportSkip) {
        onExit("shown_from_skip", AppPermissions.hasNotifications(context), AppPermissions.hasFullScreenIntent(context))
    }
}

/** Confirmed exit: closes the warning, logs the exit and jumps past the last step. */
internal fun confirmExit(
    currents: List<AppPermission>?,
    activity: ru.selnenor.MainActivity?,
    hasCritical: Boolean,
    onExit: (reason: String, notificationsGranted: Boolean, fullScreenGranted: Boolean) -> Unit,
    context: android.content.Context,
    collector: LogCollector?,
    groups: List<List<AppPermission>>,
    showWarn: androidx.compose.runtime.MutableState<Boolean>,
    step: androidx.compose.runtime.MutableIntState,
) {
    currents ?: return
    showWarn.value = false
    // On ColorOS-family devices, leaving from an autostart step is reported as a dismissed prompt.
    if (AppPermission.AUTOSTART in currents && activity != null && AutostartAdvisor.isColorOsFamily) {
        AutostartAdvisor.onPromptDismissed(activity, activity.logCollector)
    }
    // "refused" is sent with the current notification and full-screen grants only when the group
    // has a critical permission.
    if (hasCritical) {
        onExit("refused", AppPermissions.hasNotifications(context), AppPermissions.hasFullScreenIntent(context))
    }
    // remaining counts groups, not permissions. Example: at index 2 of 5 groups it logs
    // remaining=3.
    collector?.iNow(
        TAG,
        "event=perm_wizard_exit step=${currents.stepName()} index=${step.intValue} remaining=${groups.size - step.intValue}",
        sendToServer = "Y",
    )
    // Setting step to groups.size makes currents null, which shows FinalPane and lets the finish
    // effect call onFinished. A confirmed skip therefore ends the wizard the same way as granting
    // everything.
    step.intValue = groups.size
}

/** Closes the exit warning and stays on the same step. */
private fun dismissWarn(
    collector: LogCollector?,
    showWarn: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Only hides the dialog; step and every other flag stay as they were.
    showWarn.value = false
    collector?.iNow(TAG, "event=perm_wizard_warn_back", sendToServer = "Y")
}

/** Back one step; on the first step leaves the wizard. Ignored while submitting. */
internal fun goBack(
    submitting: Boolean,
    onExitBack: () -> Unit,
    step: MutableIntState,
) {
    // The user cannot step back from the final pane while a submit is running.
    if (submitting) return
    // From the final pane, where step equals groups.size, this returns to the last group's screen.
    if (step.intValue > 0) {
        step.intValue = step.intValue - 1
        return
    }
    // Reached only on the first step, so the host decides what leaving the wizard means.
    onExitBack()
}

/**
 * Renders one group's screen and holds no wizard state of its own. Every click goes back through
 * the callbacks, and the primary button's label mirrors what requestCurrent will do.
 */
@Composable
internal fun StepPane(
    group: List<AppPermission>,
    index: Int,
    total: Int,
    deniedForever: Boolean,
    granted: List<Boolean>,
    onPrimary: () -> Unit,
    onSkip: () -> Unit,
    onBack: () -> Unit,
) {
    val colors = LocalAppColors.current
    // Scrollable so the actions stay reachable with large fonts.
    val scroll = androidx.compose.foundation.rememberScrollState()
    // Groups built by PermissionWizard are never empty, so first() does not throw there.
    val first = group.first()
    // A group with several permissions (the MIUI pair) shares one screen and one button.
    val multi = group.size > 1
    // The MIUI pair uses its own lock icon and pair texts instead of either permission's meta.
    val ui = if (multi) PermissionUiMeta(
        Icons.Default.Lock, R.string.perm_wizard_miui_pair_title,
        R.string.perm_wizard_miui_pair_desc, R.string.perm_wizard_miui_pair_hint,
    ) else permissionUiMeta(first)
    // Without a runtime dialog (or when denied forever) the primary button opens settings.
    val opensSettings = multi || AppPermissions.runtimePermissions(first).isEmpty() || deniedForever
    // The autostart hint only applies to Xiaomi devices.
    val hintRes = ui.hintRes ?: if (first == AppPermission.AUTOSTART && AppPermissions.isXiaomiBrand) R.string.miui_hint_autostart else null
    // index is 1-based, so the bar is full on the last step. Example: step 3 of 8 shows 0.375.
    val progressTarget: () -> Float = remember(index, total) { { (index.toFloat()) / total } }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = colors.textPrimary)
            }
            Spacer(Modifier.size(8.dp))
            Text(
                stringResource(R.string.perm_wizard_step_counter, index, total),
                color = colors.textSecondary, fontSize = 14.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        LinearProgressIndicator(
            progress = progressTarget,
            modifier = Modifier.fillMaxWidth(),
            color = colors.primary,
            trackColor = colors.primary.copy(alpha = 0.15f),
        )
        Spacer(Modifier.height(40.dp))

        Surface(
            modifier = Modifier.size(88.dp).align(Alignment.CenterHorizontally),
            shape = CircleShape,
            color = colors.primary.copy(alpha = 0.14f),
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(ui.icon, null, tint = colors.primary, modifier = Modifier.size(40.dp))
            }
        }
        Spacer(Modifier.height(24.dp))
        Text(
            stringResource(ui.titleRes),
            color = colors.textPrimary, fontSize = 26.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
        Spacer(Modifier.height(10.dp))
        Text(
            stringResource(ui.descRes),
            color = colors.textSecondary, fontSize = 15.sp, lineHeight = 21.sp,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )

        // The denied-forever message replaces any normal hint, and it shows the card even for
        // permissions that have no hint.
        val hint = if (deniedForever) R.string.perm_wizard_denied_forever else hintRes
        if (hint != null) {
            Spacer(Modifier.height(12.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = colors.cardBg,
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text(stringResource(hint), color = colors.textSecondary, fontSize = 13.sp, lineHeight = 18.sp)
                    // For the MIUI pair: one label per toggle, highlighted once granted.
                    if (multi) {
                        group.forEachIndexed { i, p ->
                            Spacer(Modifier.height(6.dp))
                            // granted is in group order, so entry i belongs to p; a missing entry
                            // counts as not granted.
                            Text(
                                stringResource(miuiToggleLabelRes(p)),
                                color = if (granted.getOrNull(i) == true) colors.primary else colors.textPrimary,
                                fontSize = 13.sp,
                            )
                        }
                    }
                }
            }
        }

        Spacer(Modifier.weight(1f)) // pushes the actions to the bottom
        Spacer(Modifier.height(28.dp))
        Button(
            onClick = onPrimary,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = colors.primary, contentColor = colors.textOnAccent,
            ),
        ) {
            // Settings wording is used for the MIUI pair, for permissions with no runtime names
            // and when denied forever, matching the branches requestCurrent takes.
            Text(
                stringResource(if (opensSettings) R.string.perm_wizard_open_settings else R.string.perm_wizard_allow),
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.height(8.dp))
        // "Not now" goes to exitWizard, which only opens the warning.
        TextButton(
            onClick = onSkip,
            modifier = Modifier.fillMaxWidth().height(48.dp),
        ) {
            Text(stringResource(R.string.action_not_now), color = colors.textSecondary, fontSize = 15.sp)
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
internal fun FinalPane(busy: Boolean, error: String?, onDone: () -> Unit) {
    // Shows a spinner and the done title while there is no error. With an error it shows the
    // message and a button that calls onDone again.
    val colors = LocalAppColors.current
    // Vertically centered spinner, or the error with a single action.
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (error == null) {
            CircularProgressIndicator(color = colors.primary, modifier = Modifier.size(40.dp))
            Spacer(Modifier.height(16.dp))
            Text(
                stringResource(R.string.perm_wizard_done_title),
                color = colors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
            )
        } else {
            // The error card uses a fixed color at two alphas rather than a theme color.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = Color(0xFFD64545).copy(alpha = 0.12f),
                border = BorderStroke(1.dp, Color(0xFFD64545).copy(alpha = 0.3f)),
            ) {
                Text(
                    error, color = Color(0xFFD64545), fontSize = 13.sp,
                    modifier = Modifier.padding(12.dp),
                )
            }
            Spacer(Modifier.height(16.dp))
            // Disabled while busy, so a second onFinished cannot start while a submit is running.
            androidx.compose.material3.Button(
                onClick = onDone,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(16.dp),
                colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                    containerColor = colors.primary, contentColor = colors.textOnAccent,
                ),
            ) {
                Text(stringResource(R.string.perm_wizard_done_cta), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
