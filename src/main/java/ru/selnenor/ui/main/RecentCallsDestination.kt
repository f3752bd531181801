/*
 * Shows the recent-calls list as a navigation destination, taking rooms and the current user id
 * from the shared chats view model. Back pops this entry, and calling back pushes the Call route
 * for the chosen room, peer and call type.
 */
package ru.selnenor.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.selnenor.ui.calls.RecentCallsScreen
import ru.selnenor.ui.chats.ChatsViewModel
import ru.selnenor.ui.navigation.Screen

internal class RecentCallsDestination(
    private val chatsViewModel: ChatsViewModel,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Collected as Compose state, so each new state from the view model recomposes the list.
        val uiState by chatsViewModel.uiState.collectAsState()
        // A blank peer name is replaced by a fixed label before it goes into the Call route.
        // launchSingleTop stops a second Call entry from stacking when Call is already on top.
        RecentCallsScreen(
            rooms = uiState.rooms,
            currentUserId = uiState.currentUserId,
            onBack = { navController.popBackStack() },
            onCallBack = { roomId, peerName, peerId, callType ->
                navController.navigate(
                    Screen.Call.createRoute(
                        peerId = peerId,
                        peerName = peerName.ifBlank { "Звонок" },
                        callType = callType,
                        roomId = roomId,
                    ),
                ) { launchSingleTop = true }
            },
        )
    }
}
