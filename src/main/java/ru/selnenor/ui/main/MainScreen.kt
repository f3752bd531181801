package ru.selnenor.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import ru.selnenor.MainActivity
import ru.selnenor.NavigationHolder
import ru.selnenor.PendingCallData
import ru.selnenor.PendingCallbackData
import ru.selnenor.PendingGroupCallData
import ru.selnenor.data.ThemeMode
import ru.selnenor.data.push.ParentPushPayloadHandler
import ru.selnenor.registerPushAfterAuth
import ru.selnenor.revokePushAndWipeSession
import ru.selnenor.ui.chats.ChatsViewModel
import ru.selnenor.ui.i18n.findActivity
import ru.selnenor.ui.navigation.Screen

/**
 * The signed-in app: [MainShell] with every route of [Screen] (see [mainNavGraph]) and the
 * chats / contacts / children / settings tabs (children only while the user keeps it shown).
 *
 * Hand-offs from [MainActivity] are opened once each and then reported back, so a recomposition
 * never delivers them twice: the chat from a notification or shortcut ([onInitialChatProcessed]),
 * the contacts tab ([onOpenCreateGroupProcessed]), an accepted call ([onCallProcessed]), a group
 * call to join ([onGroupCallProcessed]) and a missed-call call-back ([onCallbackHandled]). A chat
 * link held by [NavigationHolder] and the initial chat also call [onChatRoomLaunch].
 *
 * Entering the shell registers push for the session ([registerPushAfterAuth]); logging out
 * revokes it and wipes the session ([revokePushAndWipeSession]), after which the host shows the
 * sign-in screen again.
 */
@Composable
fun MainScreen(
    onChatRoomLaunch: () -> Unit,
    initialChatRoomId: String?,
    initialChatRoomName: String,
    initialChatRoomSource: String?,
    onInitialChatProcessed: () -> Unit,
    openCreateGroupFromNotification: Boolean,
    onOpenCreateGroupProcessed: () -> Unit,
    incomingCallData: PendingCallData?,
    onCallProcessed: () -> Unit,
    incomingGroupCallData: PendingGroupCallData?,
    onGroupCallProcessed: () -> Unit,
    callbackData: PendingCallbackData?,
    onCallbackHandled: () -> Unit,
    themeMode: ThemeMode,
    onThemeModeChange: (ThemeMode) -> Unit,
) {
    val context = LocalContext.current
    val activity = remember(context) { context.findActivity() as? MainActivity }
    val navController = rememberNavController()
    val scope = rememberCoroutineScope()
    val chatsViewModel: ChatsViewModel = hiltViewModel()
    val tokenManager = activity?.tokenManager

    val themeState = rememberUpdatedState(themeMode)
    val onThemeState = rememberUpdatedState(onThemeModeChange)
    // Shown unless the user switched it off; an unset preference shows it.
    val showChildrenFlow = remember(tokenManager) {
        tokenManager?.showChildrenMenu?.map { it != false } ?: flowOf(true)
    }
    val showChildrenMenu = showChildrenFlow.collectAsState(initial = true)

    val inbox = activity?.contactInboxState
    val contactsBadge by remember(inbox) { inbox?.incomingRequestsBadgeCount ?: MutableStateFlow(0) }.collectAsState()
    val guardianBadge by remember(inbox) { inbox?.guardianApprovalsBadgeCount ?: MutableStateFlow(0) }.collectAsState()
    val guardianOpen by remember(inbox) { inbox?.pendingGuardianApprovalsRequestId ?: MutableStateFlow(null) }.collectAsState()
    val pendingLink by NavigationHolder.pendingChat.collectAsState()
    val socketCall by chatsViewModel.incomingCall.collectAsState()

    val onLogout: () -> Unit = remember(activity) {
        {
            // The activity's scope outlives this screen, which leaves composition as soon as the
            // tokens are cleared at the end of the wipe.
            activity?.let { host -> host.lifecycleScope.launch { revokePushAndWipeSession(host.applicationContext, host) } }
        }
    }

    // Push registration and device announce for the signed-in session, once per entry.
    LaunchedEffect(activity) {
        activity?.let { host -> registerPushAfterAuth(scope, context, host) }
    }

    // ── One-shot hand-offs ──
    LaunchedEffect(initialChatRoomId) {
        val roomId = initialChatRoomId ?: return@LaunchedEffect
        navController.navigate(
            Screen.ChatDetail.createRoute(roomId, initialChatRoomName, source = initialChatRoomSource ?: "push"),
        ) { launchSingleTop = true }
        onInitialChatProcessed()
        onChatRoomLaunch()
    }
    LaunchedEffect(pendingLink) {
        val link = pendingLink ?: return@LaunchedEffect
        navController.navigate(Screen.ChatDetail.createRoute(link.roomId, link.title, source = "link")) {
            launchSingleTop = true
        }
        NavigationHolder.consumePendingChat()
        onChatRoomLaunch()
    }
    LaunchedEffect(openCreateGroupFromNotification) {
        if (!openCreateGroupFromNotification) return@LaunchedEffect
        navController.navigateToTab(Screen.Contacts.route)
        onOpenCreateGroupProcessed()
    }
    LaunchedEffect(incomingCallData) {
        val call = incomingCallData ?: return@LaunchedEffect
        navController.navigate(
            Screen.Call.createRoute(
                peerId = call.callerId,
                peerName = call.callerName,
                callType = call.callType,
                roomId = call.roomId,
                isIncoming = true,
                incomingCallId = call.callId,
            ),
        ) { launchSingleTop = true }
        onCallProcessed()
    }
    // A call announced on the chat socket rings as a pushed one does (incoming-call screen).
    LaunchedEffect(socketCall) {
        val call = socketCall ?: return@LaunchedEffect
        ParentPushPayloadHandler.presentIncomingCallRing(context, call.callId, call.callerId, call.callerName, call.callType, call.roomId)
        chatsViewModel.consumeIncomingCall()
    }
    LaunchedEffect(incomingGroupCallData) {
        val call = incomingGroupCallData ?: return@LaunchedEffect
        navController.navigate(Screen.GroupCall.createRoute(call.roomId, call.roomTitle, call.callType, "join")) {
            launchSingleTop = true
        }
        onGroupCallProcessed()
    }
    LaunchedEffect(callbackData) {
        val callback = callbackData ?: return@LaunchedEffect
        navController.navigate(
            Screen.Call.createRoute(
                peerId = callback.peerId,
                peerName = callback.peerName,
                callType = callback.callType,
                roomId = callback.roomId,
            ),
        ) { launchSingleTop = true }
        onCallbackHandled()
    }
    LaunchedEffect(guardianOpen) {
        if (guardianOpen == null) return@LaunchedEffect
        navController.navigate(Screen.GuardianApprovals.route) { launchSingleTop = true }
        inbox?.consumeGuardianApprovalsOpen()
    }

    MainShell(
        navController = navController,
        tabs = MainTabs.visible(showChildrenMenu.value),
        badges = mapOf(
            Screen.Contacts.route to contactsBadge,
            Screen.Settings.route to guardianBadge,
        ),
    ) {
        mainNavGraph(
            navController = navController,
            chatsViewModel = chatsViewModel,
            themeMode = themeState,
            onThemeModeChange = onThemeState,
            showChildrenMenu = showChildrenMenu,
            tokenManager = tokenManager,
            onLogout = onLogout,
        )
    }
}
