/*
 * Shows CreateBotDialog alone in the light theme, with no existing bots, no error and no request
 * in flight. onCreate records the username and name it receives. The tests locate the two text
 * fields by order, enter values, and check the name error, the create button's enabled state and
 * what was sent.
 */
package ru.selnenor.ui.bots

import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.selnenor.R
import ru.selnenor.data.ThemeMode
import ru.selnenor.ui.theme.SelnenorTheme

/**
 * The bots screen's create dialog: with a valid username but an empty or blank name it shows the
 * name error, keeps the create button disabled and sends nothing; a real name enables it and the
 * trimmed values are sent.
 */
@RunWith(RobolectricTestRunner::class)
class CreateBotDialogTest {
    @get:Rule
    val compose = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val created = mutableListOf<Pair<String, String>>()

    /**
     * With createdBot null the dialog shows its creation form rather than a result.
     */
    private fun show() {
        compose.setContent {
            SelnenorTheme(mode = ThemeMode.LIGHT) {
                CreateBotDialog(
                    createdBot = null,
                    bots = emptyList(),
                    error = null,
                    creating = false,
                    onDismiss = {},
                    onCreate = { username, name -> created += username to name },
                )
            }
        }
    }

    /**
     * The create button is found by its label, so it must stay the only node with that text.
     */
    private fun createButton() = compose.onNodeWithText(context.getString(R.string.bots_create))

    @Test
    fun emptyNameIsRefused() {
        show()

        compose.onNodeWithText(context.getString(R.string.bots_create_title)).assertIsDisplayed()
        // Field order is fixed: index 0 is the username and index 1 is the name.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("familybot")
        // With the name never touched, the button is already disabled.
        createButton().assertIsNotEnabled()

        // A name of spaces counts as empty: the error appears and the button stays off.
        fields[1].performTextInput("   ")
        compose.onNodeWithText(context.getString(R.string.bots_err_name_empty)).assertIsDisplayed()
        createButton().assertIsNotEnabled()
        // Clicking the disabled button must not call onCreate, which the empty list below
        // confirms.
        createButton().performClick()
        assertTrue(created.isEmpty())
    }

    @Test
    fun realNameIsSentTrimmed() {
        show()

        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("familybot")
        // A blank entry first, then a replacement of the whole text, checks that the name error
        // clears once a real name is present.
        fields[1].performTextInput(" ")
        fields[1].performTextReplacement("  Помощник  ")
        compose.onAllNodesWithText(context.getString(R.string.bots_err_name_empty)).assertCountEquals(0)
        createButton().assertIsEnabled()
        createButton().performClick()

        // The surrounding spaces are stripped from the name before it is sent.
        assertEquals(listOf("familybot" to "Помощник"), created)
    }
}
