/*
 * Renders the profile step of onboarding as a scrollable form with a display-name field, a
 * username field and a next button, all drawn from an OnboardingUiState. The screen keeps no state
 * of its own beyond scroll position. Each keystroke leaves through a change callback and returns
 * as a new state, so field text, errors, the checking spinner and the availability mark all show
 * whatever the caller computes. Both fields share one color set built by textFieldColors from the
 * theme colors.
 */
package ru.selnenor.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.R
import ru.selnenor.ui.theme.AppColors
import ru.selnenor.ui.theme.LocalAppColors

@Composable
fun OnboardingProfileScreen(
    state: OnboardingUiState,
    onDisplayNameChange: (String) -> Unit,
    onUsernameChange: (String) -> Unit,
    onNext: () -> Unit,
) {
    // Read from a composition local, so an ancestor must provide the app colors; every color below
    // except the hard-coded red and teal comes from here.
    val colors = LocalAppColors.current
    val scrollState = rememberScrollState()

    // Background comes before verticalScroll, so it fills the viewport and stays put. Padding
    // comes after, so the 24dp side inset belongs to the content and scrolls with it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.scaffold)
            .verticalScroll(scrollState)
            .padding(horizontal = 24.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 56.dp, bottom = 32.dp)
        ) {
            Text(
                text = stringResource(R.string.onboarding_profile_title),
                color = colors.textPrimary,
                fontSize = 28.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.onboarding_profile_subtitle),
                color = colors.textSecondary,
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(32.dp))

            Text(
                text = stringResource(R.string.onboarding_profile_name_label),
                color = colors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(6.dp))
            // The field is controlled: it always shows state.displayName, so if
            // onDisplayNameChange does not feed the text back into the state, typed characters
            // vanish. When displayNameError is non-null, that resource id is resolved and replaces
            // the hint. isError checks the same null condition, so the red border and the red
            // message always appear together.
            OutlinedTextField(
                value = state.displayName,
                onValueChange = onDisplayNameChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = {
                    Text(
                        text = stringResource(R.string.onboarding_profile_name_placeholder),
                        color = colors.textSecondary,
                    )
                },
                supportingText = {
                    state.displayNameError?.let { err ->
                        Text(
                            text = stringResource(err),
                            color = Color(0xFFD64545),
                            fontSize = 12.sp,
                        )
                    } ?: Text(
                        text = stringResource(R.string.onboarding_profile_name_hint),
                        color = colors.textSecondary,
                        fontSize = 12.sp,
                    )
                },
                isError = state.displayNameError != null,
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = textFieldColors(colors),
            )

            Spacer(Modifier.height(20.dp))

            Text(
                text = stringResource(R.string.profile_username_label),
                color = colors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(6.dp))
            // Also controlled by the state, through onUsernameChange. The trailing slot and the
            // supporting text each run their own when-chain over the same state fields. The two
            // chains order their checks differently, as noted below.
            OutlinedTextField(
                value = state.username,
                onValueChange = onUsernameChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("ivan_petrov", color = colors.textSecondary) },
                trailingIcon = {
                    when {
                        // Checking is tested first, so the spinner wins even if usernameAvailable
                        // is still true from an earlier result. If neither branch matches, the
                        // trailing slot stays empty.
                        state.usernameChecking ->
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = colors.primary,
                                strokeWidth = 2.dp,
                            )
                        // usernameAvailable is a nullable Boolean, so the == true comparison is
                        // needed. Both null and false fall through and show no icon. This chain
                        // never looks at usernameError, so a check mark can appear next to an
                        // error message.
                        state.usernameAvailable == true ->
                            Icon(Icons.Default.Check, null, tint = Color(0xFF2A9D8F))
                    }
                },
                supportingText = {
                    val usernameError = state.usernameError
                    when {
                        // The error takes precedence over availability in the text below the
                        // field. The "free" message appears only with no error and
                        // usernameAvailable exactly true. Any other case falls back to the neutral
                        // hint.
                        usernameError != null ->
                            Text(
                                text = stringResource(usernameError),
                                color = Color(0xFFD64545),
                                fontSize = 12.sp,
                            )
                        state.usernameAvailable == true ->
                            Text(
                                text = stringResource(R.string.onboarding_username_free),
                                color = Color(0xFF2A9D8F),
                                fontSize = 12.sp,
                            )
                        else ->
                            Text(
                                text = stringResource(R.string.onboarding_username_hint),
                                color = colors.textSecondary,
                                fontSize = 12.sp,
                            )
                    }
                },
                isError = state.usernameError != null,
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = textFieldColors(colors),
            )

            Spacer(Modifier.height(32.dp))

            // onNext is called on every tap. The button is never disabled here, whether there are
            // errors, a check is still pending or the fields are empty, so any gating must happen
            // in the handler.
            Button(
                onClick = onNext,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.primary,
                    contentColor = colors.textOnAccent,
                ),
            ) {
                // The label comes from a string resource, like every other visible text on this
                // screen except the username placeholder literal.
                Text(stringResource(R.string.onboarding_next), fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * This sets only the text, container, cursor and border colors. Error colors keep the
 * OutlinedTextFieldDefaults values, so with isError the border uses the Material error color while
 * the supporting text uses the hard-coded red.
 */
@Composable
private fun textFieldColors(colors: AppColors): TextFieldColors =
    OutlinedTextFieldDefaults.colors(
        focusedTextColor = colors.textPrimary,
        unfocusedTextColor = colors.textPrimary,
        focusedContainerColor = colors.cardBg,
        unfocusedContainerColor = colors.cardBg,
        cursorColor = colors.primary,
        focusedBorderColor = colors.primary,
        unfocusedBorderColor = colors.divider,
    )
