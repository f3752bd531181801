package ru.selnenor.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ru.selnenor.ui.chats.ChatsViewModel
import ru.selnenor.ui.chats.ContactsScreen
import ru.selnenor.ui.navigation.Screen

internal class ContactsScreenRoute(
  private val chatsViewModel: ChatsViewModel,
  private val navController: NavHostController,
) {
  @Composable
  fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
    Box(Modifier.bottomBarSpacer()) {
      val onRecentCalls = remember(navController) { { navController.navigate(Screen.RecentCalls.route) } }
      // launchSingleTop stops a ChatDetail entry with the same route already on top of the back
      // stack from being pushed a second time. The source argument records that the chat was
      // opened from contacts.
      val onChatClick = remember(navController) {
        { roomId: String, roomName: String ->
          navController.navigate(Screen.ChatDetail.createRoute(roomId, roomName, source = "contacts")) { launchSingleTop = true }
        }
      }
      ContactsScreen(
        chatsViewModel = chatsViewModel,
        onRecentCalls = onRecentCalls,
        onOpenChat = onChatClick,
      )
    }
  }
}
