/*
 * Reads a one-to-one call's parameters from the back stack entry's arguments and passes them to
 * CallScreen. Every argument has a fallback, so a missing value or a null arguments bundle still
 * renders the screen instead of failing. The only navigation action is back, which pops the stack
 * and so closes the call screen.
 */
package ru.selnenor.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLDecoder
import ru.selnenor.call.ui.CallScreen

/**
 * 1-на-1 видео/аудио звонок.
 * URL-encoded имя (calleeName) и roomId передаются через аргументы маршрута.
 */
class CallScreenDestination(private val navController: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // The name arrives URL-encoded, so it is decoded before display; with java.net.URLDecoder
        // a "+" turns into a space, so "Ivan+Petrov" shows as "Ivan Petrov".
        val calleeNameRaw = backStackEntry.arguments?.getString("calleeName") ?: ""
        // URL-decode calleeName
        val calleeName = URLDecoder.decode(calleeNameRaw, "UTF-8")
        val calleeId = backStackEntry.arguments?.getString("calleeId") ?: ""
        // A route without a call type falls back to "audio".
        val callType = backStackEntry.arguments?.getString("callType") ?: "audio"
        val roomId = backStackEntry.arguments?.getString("roomId") ?: ""
        // Bundle.getBoolean already returns false for a missing key, so the elvis operator only
        // covers a null arguments bundle.
        val isIncoming = backStackEntry.arguments?.getBoolean("isIncoming") ?: false
        val incomingCallId = backStackEntry.arguments?.getString("incomingCallId") ?: ""

        CallScreen(
            calleeId = calleeId,
            calleeName = calleeName,
            callType = callType,
            roomId = roomId,
            isIncoming = isIncoming,
            incomingCallId = incomingCallId,
            onBack = { navController.popBackStack() },
        )
    }
}
