/*
 * Shows a first-run welcome screen on the themed scaffold background: a testing badge, a centered
 * hero with an icon, title, tagline and body text, and a full-width continue button. Colors are
 * read once from LocalAppColors and handed to the two private helpers as a parameter. Pressing the
 * button launches a coroutine that first calls TokenManager.setWelcomeShown and only then calls
 * onContinue.
 */
package ru.selnenor.ui.welcome

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material.icons.filled.Science
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.selnenor.R
import ru.selnenor.data.TokenManager
import ru.selnenor.ui.theme.AppColors
import ru.selnenor.ui.theme.LocalAppColors

@Composable
fun WelcomeScreen(
    tokenManager: TokenManager,
    onContinue: () -> Unit,
) {
    val colors = LocalAppColors.current
    // The scope is tied to this composition, so if the screen leaves composition before
    // setWelcomeShown returns, the coroutine is cancelled and onContinue is never called.
    val scope = rememberCoroutineScope()
    // Scrollable so the content still fits on short windows.
    val scrollState = rememberScrollState()
    Box(Modifier.fillMaxSize().background(colors.scaffold)) {
        // fillMaxSize is applied before verticalScroll, so the scroll container takes the window
        // size and the content inside scrolls when it is taller.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 28.dp, vertical = 48.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TestingBadge(colors)
            WelcomeHero(colors)
            Button(
                onClick = {
                    scope.launch {
                        // This runs before onContinue so the flag is recorded before the caller
                        // moves away from this screen; reversing the order could leave the welcome
                        // unrecorded if the screen is disposed first.
                        tokenManager.setWelcomeShown()
                        onContinue()
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.primary,
                    contentColor = colors.textOnAccent,
                ),
            ) {
                Text(
                    stringResource(R.string.welcome_continue),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * The pill's look is derived entirely from colors.primary, so changing the theme's primary color
 * restyles the badge with it.
 */
@Composable
private fun TestingBadge(colors: AppColors) {
    // The fill uses primary at alpha 0.12 and the 1 dp border uses primary at alpha 0.30, so the
    // border stands out slightly more than the fill behind the label.
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = colors.primary.copy(alpha = 0.12f),
        border = BorderStroke(
            1.dp, colors.primary.copy(alpha = 0.30f)
        ),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The null contentDescription marks the icon as decorative, so accessibility services
            // read only the text label beside it.
            Icon(
                Icons.Filled.Science,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = colors.primary,
            )
            Spacer(Modifier.size(6.dp))
            Text(
                stringResource(R.string.welcome_badge_testing),
                color = colors.primary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
private fun WelcomeHero(colors: AppColors) {
    Column(
        modifier = Modifier.padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 96 dp circle holds a 48 dp icon, which covers half the diameter; the inner Box fills
        // the circle so Alignment.Center can center the icon in it.
        Surface(
            modifier = Modifier.size(96.dp),
            shape = CircleShape,
            color = colors.primary,
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.FamilyRestroom,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = colors.textOnAccent,
                )
            }
        }
        Spacer(Modifier.height(24.dp))
        // The title is a string literal, not a resource, so it stays the same in every locale,
        // unlike the tagline and body text.
        Text(
            "Всемье",
            color = colors.textPrimary,
            fontSize = 36.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.welcome_tagline),
            color = colors.textSecondary,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(32.dp))
        // widthIn caps the body at 420 dp so lines stay short on wide windows; a 22 sp line height
        // on 15 sp text gives a spacing ratio of about 1.47.
        Text(
            stringResource(R.string.welcome_body),
            modifier = Modifier
                .widthIn(max = 420.dp)
                .padding(horizontal = 4.dp),
            color = colors.textPrimary,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
            lineHeight = 22.sp,
        )
    }
}
