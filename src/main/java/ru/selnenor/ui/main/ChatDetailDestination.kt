/*
 * Builds the chat-detail screen for a back-stack entry by wrapping each of its callbacks around
 * the shared NavHostController. Every callback is a remembered lambda that either pops the stack
 * for back or pushes one route built by a Screen helper, and the screen receives them as its
 * navigation slots. Because they are keyed on navController, the lambdas keep their identity
 * across recompositions.
 */
package ru.selnenor.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.selnenor.ui.chats.ChatDetailScreen
import ru.selnenor.ui.navigation.Screen

/**
 * Destination для ChatDetailScreen.
 * Весь колбэк-набор ChatDetailScreen передаётся через remember.
 */
internal class ChatDetailDestination(private val navController: NavHostController) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope, entry: NavBackStackEntry
    ) {
        // The trailing Unit makes the lambda's type () -> Unit rather than () -> Boolean, which it
        // would otherwise take from popBackStack's result.
        val onBack = remember(navController) {
            { navController.popBackStack(); Unit }
        }
        // Pushes another chat on top of this one without popping anything, so back returns to the
        // current chat.
        val onOpenChat = remember(navController) {
            { roomId: String, roomTitle: String ->
                navController.navigate(Screen.ChatDetail.createRoute(roomId, roomTitle))
                Unit
            }
        }
        val onCall = remember(navController) {
            { userId: String, userName: String, scope: String, roomId: String ->
                navController.navigate(Screen.Call.createRoute(userId, userName, scope, roomId))
                Unit
            }
        }
        val onForward = remember(navController) {
            { sourceRoomId: String, messageIds: List<String> ->
                navController.navigate(Screen.ForwardPicker.createRoute(sourceRoomId, messageIds))
                Unit
            }
        }
        val onPremium = remember(navController) {
            { navController.navigate(Screen.Premium.route); Unit }
        }
        val onWallpaper = remember(navController) {
            { roomId: String ->
                navController.navigate(Screen.WallpaperForChat.createRoute(roomId))
                Unit
            }
        }
        // The mode is passed through unchanged here; it is narrowed to "join" or "start" where
        // onStartCall is handed to the screen.
        val onGroupCall = remember(navController) {
            { roomId: String, roomTitle: String, scope: String, mode: String ->
                navController.navigate(Screen.GroupCall.createRoute(roomId, roomTitle, scope, mode))
                Unit
            }
        }
        val onUserProfile = remember(navController) {
            { userId: String, userName: String ->
                navController.navigate(Screen.UserProfile.createRoute(userId, userName))
                Unit
            }
        }

        // The screen's slot names differ from the local names. For onStartCall, a mode of "join"
        // passes through, and any other value becomes "start"; for example, a user id such as
        // "u42" becomes "start".
        ChatDetailScreen(
            onBack = onBack,
            onNavigateToChat = onOpenChat,
            onNavigateToCall = onCall,
            onForwardMessages = onForward,
            // The screen hands this slot to its dialogs as the way to Premium (the upsells).
            onOpenMedia = onPremium,
            onOpenChatWallpaper = onWallpaper,
            // The banner's join passes "join" last; the toolbar's start passes the user id.
            onStartCall = { roomId, title, callType, mode -> onGroupCall(roomId, title, callType, if (mode == "join") mode else "start") },
            onOpenUserProfile = onUserProfile,
        )
    }
}
