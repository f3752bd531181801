/*
 * Reads the source room and the encoded message ids from the back-stack arguments, turns them into
 * a list and shows the forward picker. Both closing and finishing a forward pop this entry off the
 * stack.
 */
package ru.selnenor.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLDecoder
import ru.selnenor.ui.chats.ForwardPickerScreen

/**
 * Destination для ForwardPickerScreen.
 * Пикер выбора чата для пересылки сообщений.
 */
internal class ForwardPickerDestination(private val navController: NavHostController) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope, backStackEntry: NavBackStackEntry
    ) {
        val sourceRoomId = backStackEntry.arguments?.getString("sourceRoomId") ?: ""
        // A missing argument becomes an empty string, which decodes and splits to [""] and is then
        // filtered down to an empty list. The value "a%2Cb" decodes to "a,b" and yields [a, b].
        val messageIdsCsv = backStackEntry.arguments?.getString("messageIdsCsv") ?: ""
        // messageIdsCsv — URL-кодированный список id через запятую
        val messageIds = URLDecoder.decode(messageIdsCsv, "UTF-8")
            .split(",")
            .filter { it.isNotBlank() }

        val onBack = remember(navController) {
            { navController.popBackStack(); Unit }
        }
        val onClose = remember(navController) {
            { navController.popBackStack(); Unit }
        }

        ForwardPickerScreen(
            sourceRoomId = sourceRoomId,
            messageIds = messageIds,
            onClose = onBack,
            onForwardDone = onClose,
        )
    }
}
