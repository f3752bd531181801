package ru.selnenor.ui.main

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.selnenor.R
import ru.selnenor.data.ThemeMode
import ru.selnenor.ui.navigation.Screen
import ru.selnenor.ui.theme.SelnenorTheme

/**
 * The main shell's bottom bar over a NavHost whose tab destinations only name themselves:
 * selecting a tab shows its destination, the bar hides off the tab routes, and the children tab
 * can be left out.
 */
@RunWith(RobolectricTestRunner::class)
class MainShellTest {
    @get:Rule
    val compose = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var navController: NavHostController

    private fun show(tabs: List<Screen>) {
        compose.setContent {
            SelnenorTheme(mode = ThemeMode.LIGHT) {
                navController = rememberNavController()
                MainShell(navController = navController, tabs = tabs) {
                    MainTabs.all.forEach { tab ->
                        composable(tab.route) { Text("content:${tab.route}") }
                    }
                    composable(Screen.Premium.route) { Text("content:premium") }
                }
            }
        }
    }

    private fun label(screen: Screen) = context.getString(screen.titleRes)

    @Test
    fun tabsSwitchTheShownDestination() {
        show(MainTabs.all)
        compose.onNodeWithText("content:chats").assertIsDisplayed()
        compose.onNodeWithText(label(Screen.Chats)).assertIsSelected()

        compose.onNodeWithText(label(Screen.Contacts)).performClick()
        compose.onNodeWithText("content:contacts").assertIsDisplayed()
        compose.onNodeWithText("content:chats").assertDoesNotExist()
        compose.onNodeWithText(label(Screen.Contacts)).assertIsSelected()

        compose.onNodeWithText(label(Screen.Children)).performClick()
        compose.onNodeWithText("content:children").assertIsDisplayed()

        compose.onNodeWithText(label(Screen.Settings)).performClick()
        compose.onNodeWithText("content:settings").assertIsDisplayed()

        compose.onNodeWithText(label(Screen.Chats)).performClick()
        compose.onNodeWithText("content:chats").assertIsDisplayed()
        // Tabs replace each other above the start destination instead of stacking up.
        assertEquals(Screen.Chats.route, navController.currentBackStackEntry?.destination?.route)
        assertNull(navController.previousBackStackEntry)
    }

    @Test
    fun barIsHiddenOffTheTabRoutes() {
        show(MainTabs.all)
        compose.runOnUiThread { navController.navigate(Screen.Premium.route) }
        compose.onNodeWithText("content:premium").assertIsDisplayed()
        compose.onNodeWithText(label(Screen.Contacts)).assertDoesNotExist()

        compose.runOnUiThread { navController.popBackStack() }
        compose.onNodeWithText(label(Screen.Contacts)).assertIsDisplayed()
    }

    @Test
    fun childrenTabCanBeLeftOut() {
        show(MainTabs.visible(showChildren = false))
        compose.onNodeWithText(label(Screen.Chats)).assertIsDisplayed()
        compose.onNodeWithText(label(Screen.Settings)).assertIsDisplayed()
        compose.onNodeWithText(label(Screen.Children)).assertDoesNotExist()
    }
}
