/*
 * Reads a group call's room id, encoded title, call type and mode from the route arguments and
 * passes them to GroupCallScreen. Back pops the stack, which leaves the call screen.
 */
package ru.selnenor.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLDecoder
import ru.selnenor.call.ui.GroupCallScreen

/**
 * Групповой звонок.
 * mode="start" — старт нового звонка.
 */
class GroupCallScreenDestination(private val navController: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        val roomTitleRaw = backStackEntry.arguments?.getString("roomTitle") ?: ""
        // The title is URL-decoded in the same way as the callee name on the one-to-one call
        // screen.
        val roomTitle = URLDecoder.decode(roomTitleRaw, "UTF-8")
        val roomId = backStackEntry.arguments?.getString("roomId") ?: ""
        val callType = backStackEntry.arguments?.getString("callType") ?: "audio"
        // Only the exact string "start" sets isStart; any other mode, a missing mode or a null
        // bundle gives false.
        val isStart = backStackEntry.arguments?.getString("mode") == "start"

        GroupCallScreen(
            roomId = roomId,
            roomTitle = roomTitle,
            callType = callType,
            isStart = isStart,
            onBack = { navController.popBackStack() },
        )
    }
}
