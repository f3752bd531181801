/*
 * Shows a dashboard of linked child accounts from DashboardViewModel's uiState, with loading,
 * error, empty, list and offline states, and lets a guardian with the "admin" role change a
 * child's 4-digit PIN. DashboardScreen collects the state, picks one body branch, and keeps the
 * tapped child in pinChild. ChangePinDialog is shown only when that child's guardian_role is
 * "admin". It sends the PIN through changePinForChild and then follows state.pinChangeResult
 * through Loading to Success. On dismiss, pinChild is set back to null and clearPinChangeResult is
 * called, so a later dialog starts without the old result.
 */
package ru.selnenor.ui.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.hilt.navigation.compose.hiltViewModel
import kotlinx.coroutines.delay
import ru.selnenor.R
import ru.selnenor.chat.ui.util.localePopupProviders
import ru.selnenor.data.model.Child
import ru.selnenor.ui.theme.LocalAppColors

@Composable
fun DashboardScreen(
    onAddChild: () -> Unit = {},
    model: DashboardViewModel = hiltViewModel(),
) {
    val colors = LocalAppColors.current
    // collectAsState recomposes the screen on each new uiState value, so every branch below reads
    // one consistent snapshot per composition.
    val state by model.uiState.collectAsState()
    // Holds the child whose card was last tapped, and null means no dialog. Plain remember keeps
    // it across recompositions but not across a configuration change.
    var pinChild by remember { mutableStateOf<Child?>(null) }

    Box(modifier = Modifier.fillMaxSize().background(colors.scaffold)) {
        Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            Text(
                text = stringResource(R.string.dashboard_title),
                style = MaterialTheme.typography.headlineMedium.copy(color = colors.textPrimary),
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 16.dp),
            )

            // The banner sits above whichever branch follows. The error branch below is skipped
            // while offline, so an offline error still falls through to the empty or list branch
            // instead of hiding the children.
            if (state.isOffline) {
                OfflineBanner()
            }

            when {
                // The order of the branches sets priority: loading beats error, and error beats
                // the empty check. For example, isLoading true with three children shows only the
                // spinner, and the floating add button is hidden too.
                state.isLoading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = colors.textPrimary)
                }
                // The error text is shown only when error is non-null and the device is not
                // offline.
                state.error != null && !state.isOffline -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(state.error!!, color = colors.error)
                }
                // weight(1f) gives this box the column height left after the title and the
                // optional banner, so the hint and the add button are centred in the remaining
                // space.
                state.children.isEmpty() -> Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(stringResource(R.string.settings_parental_no_devices), color = colors.textSecondary, fontSize = 16.sp, textAlign = TextAlign.Center)
                        Spacer(Modifier.height(8.dp))
                        Text(stringResource(R.string.dashboard_empty_hint), color = colors.textHint, fontSize = 14.sp, textAlign = TextAlign.Center)
                        Spacer(Modifier.height(24.dp))
                        Button(onClick = onAddChild, shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = colors.divider), modifier = Modifier.height(48.dp)) {
                            Icon(Icons.Default.Add, contentDescription = null, tint = colors.textPrimary)
                        }
                    }
                }
                else -> LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Every card sets pinChild, whatever the child's role. The admin check happens
                    // later, where the dialog is composed.
                    items(state.children) { child ->
                        ChildCard(child = child, onClick = { pinChild = child })
                    }
                }
            }
        }

        // The floating add button appears only when children exist and loading is over. In the
        // empty state the inline add button takes its place. The error flag is not checked here,
        // so the button can also show beside an error message.
        if (!state.isLoading && state.children.isNotEmpty()) {
            FloatingActionButton(
                onClick = onAddChild,
                modifier = Modifier.align(Alignment.BottomEnd).padding(24.dp),
                shape = CircleShape,
                containerColor = colors.gradientStart,
                contentColor = colors.textPrimary,
            ) {
                Icon(Icons.Default.Add, contentDescription = null)
            }
        }
    }

    // The dialog is composed after the Box, at the end of the screen's content, and is driven only
    // by pinChild.
    pinChild?.let { child ->
        if (child.guardian_role == "admin") {
            // A blank child name falls back to the email with every "device:" replaced by this
            // localized prefix. If the prefix were "Device ", then "device:tab1" would read
            // "Device tab1". onConfirm reads pinChild at click time rather than the captured
            // child.
            val devicePrefix = stringResource(R.string.settings_device_name_prefix)
            ChangePinDialog(
                name = child.name.ifBlank { child.email.replace("device:", devicePrefix) },
                result = state.pinChangeResult,
                onConfirm = { pin -> model.changePinForChild(pinChild!!.id, pin) },
                onDismiss = {
                    pinChild = null
                    model.clearPinChangeResult()
                },
            )
        }
    }
}

@Composable
private fun OfflineBanner() {
    // The banner uses the warning colour for the icon and text, and a 15% alpha tint of the same
    // colour for the background.
    val colors = LocalAppColors.current
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = colors.warning.copy(alpha = 0.15f),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Default.WifiOff,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = colors.warning,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = stringResource(R.string.dashboard_offline_banner),
                color = colors.warning,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
    // This spacer is emitted after the Surface into the caller's Column, so it adds 8dp between
    // the banner and the content below.
    Spacer(Modifier.height(8.dp))
}

@Composable
fun ChildCard(child: Child, onClick: () -> Unit) {
    val colors = LocalAppColors.current
    // Only the exact string "admin" counts as admin, and any other role value is shown as a
    // member.
    val isAdmin = child.guardian_role == "admin"
    val devicePrefix = stringResource(R.string.settings_device_name_prefix)
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = colors.buttonBg),
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // A 48dp box with a 24dp corner radius gives a circular background. The padding is
            // applied after the background, so the glyph is inset to 32dp inside the circle.
            Icon(Icons.Default.Person, contentDescription = null, modifier = Modifier.size(48.dp).background(colors.divider, RoundedCornerShape(24.dp)).padding(8.dp), tint = colors.textPrimary)
            Spacer(Modifier.width(16.dp))
            Column(modifier = Modifier.weight(1f)) {
                // This uses the same name fallback as the dialog title, so the card and the dialog
                // label a nameless device the same way.
                Text(text = child.name.ifBlank { child.email.replace("device:", devicePrefix) }, color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = if (isAdmin) stringResource(R.string.dashboard_role_admin) else stringResource(R.string.dashboard_role_member),
                        color = if (isAdmin) colors.warning else colors.textHint,
                        fontSize = 12.sp,
                        fontWeight = if (isAdmin) FontWeight.Medium else FontWeight.Normal,
                    )
                }
            }
            // The lock icon marks the admin cards, the only ones for which a tap opens the PIN
            // dialog.
            if (isAdmin) {
                Icon(
                    Icons.Default.Lock,
                    contentDescription = stringResource(R.string.settings_parental_change_pin_title),
                    modifier = Modifier.size(20.dp),
                    tint = colors.textHint,
                )
            }
        }
    }
}

@Composable
private fun ChangePinDialog(
    name: String,
    result: PinChangeResult?,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // All three fields are local to the dialog. They reset when the dialog leaves composition
    // after pinChild becomes null.
    val colors = LocalAppColors.current
    var pin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var error by remember { mutableStateOf(false) }

    val confirmFocusRequester = remember { FocusRequester() }
    val isLoading = result is PinChangeResult.Loading
    val isSuccess = result is PinChangeResult.Success
    // Submitting needs two complete, equal PINs and no request in flight. For example, pin "1234"
    // with confirm "1243" gives false, and so does "1234" with "123".
    val canSubmit = pin.length == 4 && confirm.length == 4 && pin == confirm && !isLoading
    // The providers returned here are spread into a CompositionLocalProvider in each dialog slot
    // below.
    val localeProviders = localePopupProviders()

    // Move focus to the confirmation field once the PIN is complete
    LaunchedEffect(pin) {
        // This is keyed on pin, so it reruns on every edit and moves focus only when the fourth
        // digit arrives.
        if (pin.length == 4) confirmFocusRequester.requestFocus()
    }

    // Close the dialog shortly after a successful change
    LaunchedEffect(result) {
        if (result is PinChangeResult.Success) {
            // This is keyed on result, so if the result changes within the 1500 ms, the coroutine
            // is cancelled and this onDismiss does not run. Leaving composition cancels it as
            // well.
            delay(1500)
            onDismiss()
        }
    }

    // Outside taps and back presses are ignored while loading, so the dialog cannot be closed in
    // the middle of a request.
    AlertDialog(
        onDismissRequest = { if (!isLoading) onDismiss() },
        confirmButton = {
            CompositionLocalProvider(*localeProviders) {
                // After success, both buttons disappear and only the checked title and the name
                // remain until the delayed dismiss.
                if (!isSuccess) {
                    Button(
                        onClick = {
                            if (pin == confirm) {
                                error = false
                                onConfirm(pin)
                            } else {
                                error = true
                            }
                        },
                        enabled = canSubmit,
                        colors = ButtonDefaults.buttonColors(containerColor = colors.divider),
                    ) {
                        // While loading, a small spinner replaces the OK label. The button is also
                        // disabled, because canSubmit includes !isLoading.
                        if (isLoading) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = colors.textPrimary, strokeWidth = 2.dp)
                        } else {
                            Text(stringResource(android.R.string.ok), color = colors.textPrimary)
                        }
                    }
                }
            }
        },
        dismissButton = {
            CompositionLocalProvider(*localeProviders) {
                if (!isSuccess) {
                    // Cancel calls the same onDismiss as a successful close, so it also clears
                    // pinChild and the stored result.
                    TextButton(onClick = onDismiss, enabled = !isLoading) {
                        Text(stringResource(android.R.string.cancel), color = colors.textHint)
                    }
                }
            }
        },
        title = {
            CompositionLocalProvider(*localeProviders) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The check icon joins the title only on success, together with the hidden
                    // inputs and buttons.
                    if (isSuccess) {
                        Icon(Icons.Default.Check, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(stringResource(R.string.settings_parental_change_pin_title))
                }
            }
        },
        text = {
            CompositionLocalProvider(*localeProviders) {
                Column {
                    Text(name, color = colors.textSecondary, fontSize = 14.sp)
                    if (!isSuccess) {
                        Spacer(Modifier.height(12.dp))
                        // Each field rejects the whole edit if it would exceed 4 characters or
                        // contain a non-digit. Pasting "12a" leaves the previous value unchanged.
                        OutlinedTextField(
                            value = pin,
                            onValueChange = { value ->
                                if (value.length <= 4 && value.all { it.isDigit() }) {
                                    pin = value
                                    // Any edit to the first field clears the mismatch flag. A
                                    // mismatch is flagged again only through the confirmation
                                    // field.
                                    error = false
                                }
                            },
                            enabled = !isLoading,
                            singleLine = true,
                            isError = error,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                            visualTransformation = PasswordVisualTransformation(),
                        )
                        Spacer(Modifier.height(8.dp))
                        // This field carries the focus requester, so the LaunchedEffect on pin
                        // moves the cursor here once four digits are entered.
                        OutlinedTextField(
                            value = confirm,
                            onValueChange = { value ->
                                if (value.length <= 4 && value.all { it.isDigit() }) {
                                    confirm = value
                                    // A mismatch is flagged only once the confirmation has four
                                    // digits. "12" never shows an error, while "1243" against
                                    // "1234" does, and "1234" clears it.
                                    error = value.length == 4 && value != pin
                                }
                            },
                            modifier = Modifier.focusRequester(confirmFocusRequester),
                            enabled = !isLoading,
                            singleLine = true,
                            isError = error,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                            visualTransformation = PasswordVisualTransformation(),
                        )
                    }
                }
            }
        },
        containerColor = colors.surfaceVariant,
        titleContentColor = colors.textPrimary,
        textContentColor = colors.textPrimary,
    )
}
