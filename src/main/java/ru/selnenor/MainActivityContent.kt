/*
 * Chooses which top-level screen the activity shows, using the session flows from the token
 * manager and a few flags held in composition. The choice is one if/else chain checked in order.
 * It runs from a blank placeholder, through magic-link resolution, profile onboarding, the
 * permission wizard and push onboarding, to the main screen, and ends with welcome and sign-in.
 * Because token and user id are collected as state, a sign-in or sign-out anywhere recomposes this
 * and picks a new branch without callbacks. Pending chat, call and notification values live on the
 * activity and are handed to MainScreen, which clears each one through its processed callback.
 * Each branch logs an analytics event from a LaunchedEffect when it enters composition.
 */
package ru.selnenor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ru.selnenor.data.ThemeMode
import ru.selnenor.data.ThemePreferences
import ru.selnenor.ui.auth.AuthScreen
import ru.selnenor.ui.main.MainScreen
import ru.selnenor.ui.onboarding.OnboardingHost
import ru.selnenor.ui.permissions.PermissionNagGate
import ru.selnenor.ui.permissions.PermissionWizard
import ru.selnenor.ui.push.PushOnboardingScreen
import ru.selnenor.ui.theme.LocalAppColors
import ru.selnenor.ui.welcome.WelcomeScreen

/**
 * Holds the activity and theme preferences; the composable invoke operator lets the instance be
 * called like a function.
 */
internal class MainActivityContent(val activity: MainActivity, val themePrefs: ThemePreferences) {
    @Composable
    operator fun invoke() {
        val context = LocalContext.current

        // Observe tokens reactively so the shown screen follows the session state.
        val token by activity.tokenManager.accessToken.collectAsState(initial = null)
        // Every signed-in branch needs both token and user id to be non-null, so either value
        // still at its initial null sends control to magic link, welcome or auth.
        val userId by activity.tokenManager.userId.collectAsState(initial = null)
        // Starting at true keeps the onboarding and welcome screens from flashing before the
        // stored value arrives.
        // A stored null (never set) counts as completed for onboarding and as not shown for welcome.
        val profileOnboardingCompleted =
            activity.tokenManager.profileOnboardingCompleted.collectAsState(initial = true).value != false
        val welcomeShown = activity.tokenManager.welcomeShown.collectAsState(initial = true).value == true

        // Post-auth gates: pushOnboardingDone = initial check finished,
        // pushChecked = push onboarding not needed, showPermissionWizard = wizard pending
        val pushOnboardingDone = remember { mutableStateOf(false) }
        // Only the startup check below sets this false, so push onboarding can only come from a
        // session that already existed at launch.
        val pushChecked = remember { mutableStateOf(true) }
        val showPermissionWizard = remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        // The sign-in and onboarding view models are kept per session, so a sign-in after a
        // sign-out starts from a fresh sign-in and onboarding state.
        val session = remember { mutableIntStateOf(0) }
        // Keyed on token == null, so it runs on the first composition (token starts null, session
        // becomes 1) and again on each sign-out (for example 1 to 2). That change gives
        // hiltViewModel new keys such as "auth-2".
        LaunchedEffect(token == null) { if (token == null) session.intValue++ }

        // Check push token on first launch with existing session
        LaunchedEffect(Unit) {
            // first() reads the stored values directly, because the collected state still holds
            // its initial null at this point.
            val savedToken = activity.tokenManager.accessToken.first()
            val savedUserId = activity.tokenManager.userId.first()
            if (savedToken != null && savedUserId != null) {
                val pushTokenExists = !activity.tokenManager.getPushToken().isNullOrBlank()
                pushChecked.value = pushTokenExists
                // For example, with no saved push token the wizard shows first; when it closes,
                // the chain reaches the !pushChecked branch and push onboarding follows.
                showPermissionWizard.value = !pushTokenExists
            }
            // Set whether or not a session exists, which releases the blank placeholder in every
            // case.
            pushOnboardingDone.value = true
        }

        // Once profile onboarding is finished, run the permission gate for the session
        LaunchedEffect(profileOnboardingCompleted) {
            // Also runs on first composition with the initial true, but it exits until the startup
            // check has finished.
            if (!profileOnboardingCompleted || !pushOnboardingDone.value) return@LaunchedEffect
            val savedToken = activity.tokenManager.accessToken.first()
            // The wizard is queued again only while push onboarding is still pending for a saved
            // session.
            if (savedToken != null && !pushChecked.value) {
                showPermissionWizard.value = true
            }
        }

        // Shows an empty scaffold-coloured box until the startup check ends, so neither auth nor
        // the main screen appears before the push gates are known.
        if (!pushOnboardingDone.value) {
            val colors = LocalAppColors.current
            Box(Modifier.fillMaxSize().background(colors.scaffold))
        } else if (activity.pendingMagicToken.value != null &&
            (token == null || userId == null)
        ) {
            // Magic link: resolving the pending token before showing any UI
            LaunchedEffect(Unit) {
                ru.selnenor.ui.quests.QuestAnalytics.authStarted(ru.selnenor.ui.quests.QuestAnalytics.Source.ONBOARDING)
            }
            // The !! holds because the branch condition checked this value in the same
            // composition.
            val magicToken = activity.pendingMagicToken.value!!
            val colors = LocalAppColors.current
            // The strings are resolved here because stringResource is composable and can't be
            // called inside the effect's coroutine.
            val magicLinkErrorText = stringResource(R.string.auth_magic_link_error)
            val noNetworkText = stringResource(R.string.auth_err_no_network)
            // Keyed on the token itself, so a new magic token cancels the running attempt and
            // starts again with the new value.
            LaunchedEffect(magicToken) {
                ru.selnenor.magic.MagicLinkProcessor.showMagicLinkError(
                    request = ru.selnenor.magic.MagicLinkProcessor.ShowMagicLinkErrorRequest(
                        magicToken = magicToken,
                        netToast = noNetworkText,
                        loadFailToast = magicLinkErrorText,
                        genericErrorDialogFallback = magicLinkErrorText,
                    ),
                    tm = activity.tokenManager,
                    applicationContext = activity.applicationContext,
                    magicLinkError = activity.magicLinkError,
                    verify = activity.authRepository::verifyMagicLink,
                )
                // Success switches to the signed-in branches through the token flows; a failure
                // falls back to the auth screen, which shows magicLinkError.
                activity.pendingMagicToken.value = null
            }
            // A spinner and progress text stay on screen until the effect clears pendingMagicToken
            // or the token flows fill in.
            Box(Modifier.fillMaxSize().background(colors.scaffold), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(48.dp), color = colors.primary)
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(stringResource(R.string.auth_magic_link_progress), color = colors.textPrimary)
                }
            }

        } else if (token != null && userId != null && !profileOnboardingCompleted) {
            // Profile onboarding gate — user completed auth but hasn't finished onboarding
            LaunchedEffect(Unit) {
                ru.selnenor.ui.quests.QuestAnalytics.onboardingStarted(ru.selnenor.ui.quests.QuestAnalytics.Source.ONBOARDING)
                markOnboardingSplash()
            }
            // onCompleted does nothing, so this branch is left only when the
            // profileOnboardingCompleted flow stops reporting false. The session key gives each
            // session its own view model.
            OnboardingHost(onCompleted = { }, viewModel = hiltViewModel(key = "onboarding-${session.intValue}"))

        } else if (token != null && userId != null && showPermissionWizard.value) {
            // Permission wizard; skipping marks the nag gate as shown for this process
            LaunchedEffect(Unit) {
                ru.selnenor.ui.quests.QuestAnalytics.permissionCheck(0, ru.selnenor.ui.quests.QuestAnalytics.Source.ONBOARDING)
                markOnboardingSplash()
            }
            // Both callbacks only clear the wizard flag, and the chain then picks the next screen:
            // push onboarding if pushChecked is false, otherwise the main screen.
            PermissionWizard(
                onFinished = { showPermissionWizard.value = false },
                onExitBack = {
                    PermissionNagGate.shownThisProcess = true
                    showPermissionWizard.value = false
                },
            )

        } else if (token != null && userId != null && !pushChecked.value) {
            // Push onboarding; completing it lets the user into the app
            LaunchedEffect(Unit) {
                ru.selnenor.ui.quests.QuestAnalytics.permissionCheck(1, ru.selnenor.ui.quests.QuestAnalytics.Source.ONBOARDING)
            }
            // Setting pushChecked to true lets the chain fall through to the main screen.
            PushOnboardingScreen(
                onCompleted = {
                    pushChecked.value = true
                },
            )

        } else if (token != null && userId != null) {
            // Apply chat deep link after auth is ready
            LaunchedEffect(token) {
                // Keyed on token, so each new access token reapplies any pending chat link from
                // the launching intent; intent data may be null.
                NavigationHolder.processPendingChatLink(context, activity.intent?.data)
            }

            // Each pending value is read from activity state, and its processed callback nulls it
            // or resets it to false, so the value isn't handed over again on a later
            // recomposition.
            MainScreen(
                onChatRoomLaunch = {
                    scope.launch {
                        // Launched in the remembered scope, which is cancelled when this content
                        // leaves composition.
                        activity.onChatRoomLaunch(context)
                    }
                },
                initialChatRoomId = activity.pendingChatRoomId.value,
                initialChatRoomName = activity.pendingChatTitle.value ?: "",
                initialChatRoomSource = activity.pendingChatSource.value,
                onInitialChatProcessed = {
                    activity.pendingChatRoomId.value = null
                    activity.pendingChatTitle.value = null
                    activity.pendingChatSource.value = null
                },
                openCreateGroupFromNotification = activity.pendingOpenContacts.value,
                onOpenCreateGroupProcessed = { activity.pendingOpenContacts.value = false },
                incomingCallData = activity.pendingCall.value,
                onCallProcessed = { activity.pendingCall.value = null },
                incomingGroupCallData = activity.pendingGroupCall.value,
                onGroupCallProcessed = { activity.pendingGroupCall.value = null },
                callbackData = activity.pendingCallback.value,
                onCallbackHandled = { activity.pendingCallback.value = null },
                themeMode = activity.themeMode.value,
                onThemeModeChange = { mode: ThemeMode ->
                    activity.themeMode.value = mode
                    themePrefs.setThemeMode(mode)
                },
            )
        } else if (!welcomeShown) {
            // Reached only when signed out and welcomeShown isn't true. onContinue is empty, so
            // leaving depends on that flow emitting true or on a session appearing.
            LaunchedEffect(Unit) {
                ru.selnenor.ui.quests.QuestAnalytics.welcomeStarted()
                markAuthSplashFirst()
            }
            WelcomeScreen(
                tokenManager = activity.tokenManager,
                onContinue = { },
            )
        } else {
            LaunchedEffect(Unit) {
                ru.selnenor.ui.quests.QuestAnalytics.authStarted(ru.selnenor.ui.quests.QuestAnalytics.Source.ONBOARDING)
            }
            // onComplete is empty; a successful sign-in leaves this branch through the token and
            // user id flows.
            AuthScreen(
                onComplete = { },
                viewModel = hiltViewModel(key = "auth-${session.intValue}"),
            )

            // Magic link error dialog
            val magicErrorText = activity.magicLinkError.value
            // Shown over the auth screen, which is where a failed magic link lands. Both dismissal
            // and OK null the error, which removes the dialog on the next recomposition.
            if (magicErrorText != null) {
                AlertDialog(
                    onDismissRequest = { activity.magicLinkError.value = null },
                    confirmButton = {
                        androidx.compose.material3.TextButton(onClick = { activity.magicLinkError.value = null }) {
                            Text("OK")
                        }
                    },
                    text = { Text(magicErrorText) },
                )
            }
        }
    }
}
