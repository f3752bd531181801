/*
 * Draws the body of the auth card from a State<AuthUiState>. It shows a title and subtitle chosen
 * by the current step, an error banner when one is set, and then the step's own pane, which
 * cross-fades whenever the step changes. Every read goes through state.value, so the content
 * recomposes as the holder changes. The view model is only handed on to AuthStepContent together
 * with the state.
 */
package ru.selnenor.ui.auth

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.selnenor.R

// Content of the auth card; the card's own scope is not used.
@Composable
internal fun ColumnScope.AuthScreenContent(
    state: State<AuthUiState>,
    viewModel: AuthViewModel,
) {
    Column(
        Modifier
            .padding(24.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only EMAIL gets the email title; any other step, which here can only be CODE, gets the
        // code title.
        Text(
            stringResource(
                if (state.value.step == AuthStep.EMAIL) R.string.auth_title_email
                else R.string.auth_title_code,
            ),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.headlineMedium,
        )

        Spacer(Modifier.height(8.dp))

        Text(
            text = if (state.value.step == AuthStep.EMAIL) {
                stringResource(R.string.auth_subtitle_email)
            } else {
                // The code subtitle passes the stored email as the format argument of the string
                // resource, so the address the user typed appears in the text.
                stringResource(R.string.auth_subtitle_code, state.value.email)
            },
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(24.dp))

        // The banner and its trailing 16dp spacer show only while error is non-null. The !! below
        // relies on this same check against state.value.
        if (state.value.error != null) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.errorContainer,
            ) {
                Text(
                    authErrorMessage(state.value.error!!),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(12.dp),
                )
            }
            Spacer(Modifier.height(16.dp))
        }

        val step = state.value.step
        // remember keeps one lambda instance across recompositions, so AnimatedContent gets a
        // stable transitionSpec. The explicit type argument lets the literal take the
        // receiver-function type that transitionSpec expects.
        val transition = remember<AnimatedContentTransitionScope<AuthStep>.() -> ContentTransform> {
            {
                fadeIn() togetherWith fadeOut()
            }
        }
        // On a change such as EMAIL to CODE, both panes are composed during the fade: the old one
        // fades out while the new one fades in.
        AnimatedContent(
            targetState = step,
            transitionSpec = transition,
            label = "auth_step_animation",
        ) { currentStep ->
            // Each pane renders the step it animates, so the outgoing step keeps its own input.
            AuthStepContent(viewModel, state)(this, currentStep)
        }
    }
}
