/*
 * Renders AuthScreen in the light theme over a real AuthViewModel. Its send and verify requests
 * are lambdas that record their arguments and always succeed. Each test drives the UI through
 * Compose test actions and then checks both the rendered text and the model's uiState.step.
 * Because the requests never fail, only the validation and success paths are exercised.
 */
package ru.selnenor.ui.auth

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.SavedStateHandle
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
 * The sign-in screen over a real [AuthViewModel] whose two requests are recorded instead of sent:
 * an empty address is refused without a request, a valid one is normalised, sent, and leads to
 * the code step.
 */
@RunWith(RobolectricTestRunner::class)
class AuthScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val sentEmails = mutableListOf<String>()
    private val verified = mutableListOf<Pair<String, String>>()

    /**
     * A fresh SavedStateHandle holds nothing, so the model starts at the EMAIL step.
     */
    private fun viewModel() = AuthViewModel(
        sendCodeRequest = { email ->
            sentEmails += email
            Result.success(Unit)
        },
        verifyCodeRequest = { email, code ->
            verified += email to code
            Result.success(Unit)
        },
        savedStateHandle = SavedStateHandle(),
    )

    /**
     * setContent may only be called once per test, so each test builds its model first and shows
     * it once.
     */
    private fun show(model: AuthViewModel, onComplete: () -> Unit = {}) {
        compose.setContent {
            SelnenorTheme(mode = ThemeMode.LIGHT) {
                AuthScreen(onComplete = onComplete, viewModel = model)
            }
        }
    }

    @Test
    fun emptyEmailIsRefused() {
        val model = viewModel()
        show(model)

        compose.onNodeWithText(context.getString(R.string.auth_title_email)).assertIsDisplayed()
        // The button is pressed with the field still empty.
        compose.onNodeWithText(context.getString(R.string.auth_get_code)).performClick()

        compose.onNodeWithText(context.getString(R.string.auth_err_empty_email)).assertIsDisplayed()
        assertTrue(sentEmails.isEmpty())
        // The refusal keeps the screen at the EMAIL step as well as skipping the request.
        assertEquals(AuthStep.EMAIL, model.uiState.value.step)
    }

    @Test
    fun emailStepLeadsToCodeStep() {
        val model = viewModel()
        show(model)

        // The input has surrounding spaces and capitals, which the model is expected to trim and
        // lowercase before sending.
        compose.onNode(hasSetTextAction()).performTextInput("  Anna@Example.org ")
        compose.onNodeWithText(context.getString(R.string.auth_get_code)).performClick()
        // Lets the send request and the resulting step change settle before the assertions read
        // them.
        compose.waitForIdle()

        assertEquals(listOf("anna@example.org"), sentEmails)
        assertEquals(AuthStep.CODE, model.uiState.value.step)
        compose.onNodeWithText(context.getString(R.string.auth_title_code)).assertIsDisplayed()
        // The subtitle is formatted with the normalised address, not the raw input.
        compose.onNodeWithText(context.getString(R.string.auth_subtitle_code, "anna@example.org")).assertIsDisplayed()
        compose.onNodeWithText(context.getString(R.string.auth_change_email)).assertIsDisplayed()
    }

    @Test
    fun sixDigitsVerifyTheCodeAndComplete() {
        val model = viewModel()
        var completed = false
        show(model, onComplete = { completed = true })

        compose.onNode(hasSetTextAction()).performTextInput("anna@example.org")
        compose.onNodeWithText(context.getString(R.string.auth_get_code)).performClick()
        compose.waitForIdle()
        // After the switch to the code step, the only text field is the code field. Six digits
        // trigger verification and completion without any button press.
        compose.onNode(hasSetTextAction()).performTextInput("123456")
        compose.waitForIdle()

        assertEquals(listOf("anna@example.org" to "123456"), verified)
        assertTrue(completed)
    }
}
