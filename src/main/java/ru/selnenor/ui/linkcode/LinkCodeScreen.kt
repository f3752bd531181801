/*
 * Drives the child-linking flow from LinkCodeViewModel's uiState: its phase picks which of three
 * bodies fills the scrolling column, and the phase buttons call back into the view model, which
 * decides the next phase. The linked child's name does not come from the view model but from a
 * local broadcast receiver that writes into a remembered state, which the code-display body checks
 * before anything else. The top bar lambda is remembered and rebuilt only when one of its inputs
 * changes.
 */
package ru.selnenor.ui.linkcode

import android.content.IntentFilter
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import ru.selnenor.R
import ru.selnenor.ui.theme.AppColors
import ru.selnenor.ui.theme.Dimens
import ru.selnenor.ui.theme.LocalAppColors

/**
 * Linking a child's device in three phases: choose whether to protect it with a PIN, enter the
 * PIN twice, then show the linking code with its countdown. When the child's device uses the
 * code, the `ru.selnenor.REFRESH_CHILDREN` broadcast names the child and the screen shows the
 * success state.
 */
@Composable
fun LinkCodeScreen(
    onBack: () -> Unit,
    viewModel: LinkCodeViewModel = hiltViewModel(),
) {
    val colors = LocalAppColors.current
    val context = LocalContext.current
    // collectAsState yields a State holder, so the phase bodies read state.value themselves and
    // recompose when it changes.
    val state = viewModel.uiState.collectAsState()
    // Null until the broadcast arrives; the name is remembered across recompositions but not kept
    // once the screen leaves composition.
    val linkedChildName = remember { mutableStateOf<String?>(null) }

    // The receiver lives while the screen is shown; the disposable unregisters the same instance.
    DisposableEffect(context) {
        // The receiver is handed the name state itself; it is the only writer to that state in
        // this file.
        val receiver = ChildNameReceiver(linkedChildName)
        LocalBroadcastManager.getInstance(context)
            .registerReceiver(receiver, IntentFilter("ru.selnenor.REFRESH_CHILDREN"))
        // A DisposableEffect block must end with a DisposableEffectResult, and this one is given
        // the context and receiver needed to undo the registration.
        ChildNameReceiverDisposable(context, receiver)
    }
    // state is the same State holder on every recomposition, so a new uiState value does not
    // rebuild the top bar.
    val topBar = remember(colors, state, viewModel, onBack) { TopBarContent(colors, state, viewModel, onBack) }

    // The Scaffold padding goes on first so content clears the top bar, then comes the scroll,
    // then the inner padding, which therefore scrolls with the content.
    Scaffold(containerColor = colors.scaffold, topBar = { topBar() }) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Dimens.space24, vertical = Dimens.space16),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Only one phase body is composed at a time, so leaving a phase drops whatever it
            // remembered, such as the PIN field text.
            when (state.value.phase) {
                LinkCodePhase.SKIP_OR_PIN -> ChoicePhase(colors, viewModel)
                LinkCodePhase.PIN_ENTRY -> PinEntryPhase(colors, state, viewModel)
                LinkCodePhase.CODE_DISPLAY -> CodeDisplayPhase(colors, state, viewModel, linkedChildName, onBack)
            }
        }
    }
}

/**
 * The filled button calls onChooseSetPin and the text button calls onSkipPin; the phase that
 * follows is set in the view model, not here.
 */
@Composable
private fun ChoicePhase(colors: AppColors, viewModel: LinkCodeViewModel) {
    PhaseHeader(colors, stringResource(R.string.linkcode_pin_setup_title), stringResource(R.string.linkcode_pin_setup_desc))
    Spacer(Modifier.height(Dimens.space32))
    Button(
        onClick = { viewModel.onChooseSetPin() },
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = colors.primary),
        content = pinCreateButtonContent,
    )
    Spacer(Modifier.height(Dimens.space8))
    TextButton(onClick = { viewModel.onSkipPin() }, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.linkcode_pin_skip_btn), color = colors.textSecondary, fontSize = 15.sp)
    }
}

/**
 * Serves both the first entry and the confirmation: pinReady switches the title, the placeholder
 * and which view model method receives the four digits.
 */
@Composable
private fun PinEntryPhase(colors: AppColors, state: State<LinkCodeUiState>, viewModel: LinkCodeViewModel) {
    val confirming = state.value.pinReady
    // A fresh field for each of the two entries.
    val input: MutableState<String> = remember(confirming) { mutableStateOf("") }
    PhaseHeader(
        colors,
        stringResource(if (confirming) R.string.linkcode_pin_confirm_title else R.string.linkcode_pin_create_title),
        stringResource(R.string.linkcode_pin_create_desc),
    )
    Spacer(Modifier.height(Dimens.space24))
    // Input is cleaned on every change: non-digits are dropped and only the first four digits are
    // kept, so pasting 12a345 leaves 1234 and submits at once; any later change that again leaves
    // four digits submits again.
    OutlinedTextField(
        value = input.value,
        onValueChange = { raw ->
            val digits = raw.filter { it.isDigit() }.take(4)
            input.value = digits
            // The fourth digit submits the entry.
            if (digits.length == 4) {
                // The field keeps its four digits after submitting and is cleared only when
                // pinReady changes the remember key.
                if (confirming) viewModel.onConfirmPinEntered(digits) else viewModel.onPinEntered(digits)
            }
        },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        placeholder = {
            Text(stringResource(if (confirming) R.string.linkcode_pin_hint_repeat else R.string.linkcode_pin_hint_enter4))
        },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        shape = RoundedCornerShape(12.dp),
        isError = state.value.pinMismatch,
    )
    // pinMismatch comes from the view model and also turns the field red through isError.
    if (state.value.pinMismatch) {
        Spacer(Modifier.height(Dimens.space8))
        Text(stringResource(R.string.settings_pin_mismatch), color = colors.error, fontSize = 13.sp)
    }
    // Only on the confirmation pass does resetPin let the user start over instead of retyping.
    if (confirming) {
        Spacer(Modifier.height(Dimens.space8))
        TextButton(onClick = { viewModel.resetPin() }) {
            Text(stringResource(R.string.linkcode_pin_restart), color = colors.primary)
        }
    }
}

/**
 * Branch order sets the priority: a known child name wins, then the loading spinner, then an
 * error, and only then the code, so a name that arrives while a new code is loading still shows
 * success.
 */
@Composable
private fun CodeDisplayPhase(
    colors: AppColors,
    state: State<LinkCodeUiState>,
    viewModel: LinkCodeViewModel,
    linkedChildName: State<String?>,
    onBack: () -> Unit,
) {
    val ui = state.value
    val childName = linkedChildName.value
    when {
        childName != null -> {
            PhaseHeader(colors, stringResource(R.string.linkcode_success_title), childName)
            Spacer(Modifier.height(Dimens.space24))
            Button(
                onClick = onBack,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colors.primary, contentColor = colors.textOnAccent),
            ) { Text(stringResource(R.string.action_done), fontWeight = FontWeight.Bold) }
        }
        ui.isLoading -> {
            Spacer(Modifier.height(Dimens.space32))
            CircularProgressIndicator(color = colors.primary, modifier = Modifier.size(40.dp))
        }
        // errorRes is a string resource id; Try again requests a fresh code through generateCode.
        ui.errorRes != null -> {
            Text(stringResource(ui.errorRes), color = colors.error, fontSize = 15.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(Dimens.space12))
            TextButton(onClick = { viewModel.generateCode() }) {
                Text(stringResource(R.string.linkcode_try_again), color = colors.primary)
            }
        }
        else -> {
            PhaseHeader(colors, stringResource(R.string.linkcode_show_title), stringResource(R.string.linkcode_show_desc))
            Spacer(Modifier.height(Dimens.space24))
            Surface(shape = RoundedCornerShape(Dimens.cornerLarge), color = colors.cardBg) {
                // An expired code stays on screen but is greyed out to the hint colour.
                Text(
                    text = ui.code,
                    modifier = Modifier.padding(horizontal = Dimens.space24, vertical = Dimens.space16),
                    color = if (ui.isExpired) colors.textHint else colors.textPrimary,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 6.sp,
                )
            }
            Spacer(Modifier.height(Dimens.space12))
            // The countdown shows minutes and zero-padded seconds; for example, 125 seconds gives
            // 125 / 60 = 2 and 125 % 60 = 5, printed as 2:05.
            Text(
                text = if (ui.isExpired) {
                    stringResource(R.string.linkcode_expired)
                } else {
                    "%d:%02d".format(ui.secondsLeft / 60, ui.secondsLeft % 60)
                },
                color = if (ui.isExpired) colors.error else colors.textSecondary,
                fontSize = 15.sp,
            )
            Spacer(Modifier.height(Dimens.space24))
            // Refresh makes the same generateCode call as Try again; the lambda returned by
            // CodeDisplayRefreshContent is invoked with the button's RowScope as its receiver.
            OutlinedButton(onClick = { viewModel.generateCode() }, modifier = Modifier.fillMaxWidth()) {
                CodeDisplayRefreshContent(colors)(this)
            }
            Spacer(Modifier.height(Dimens.space24))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.cardBg, RoundedCornerShape(Dimens.groupCorner))
                    .padding(Dimens.space16),
                verticalArrangement = Arrangement.spacedBy(Dimens.space6),
            ) {
                Text(stringResource(R.string.linkcode_help_title), color = colors.textPrimary, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.linkcode_help_steps), color = colors.textSecondary, fontSize = 14.sp)
            }
        }
    }
}

/**
 * A centred title and description shared by all phases; it opens with its own top spacer, so
 * callers add space only below it.
 */
@Composable
private fun PhaseHeader(colors: AppColors, title: String, description: String) {
    Spacer(Modifier.height(Dimens.space16))
    Text(title, color = colors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    Spacer(Modifier.height(Dimens.space8))
    Text(description, color = colors.textSecondary, fontSize = 15.sp, textAlign = TextAlign.Center)
}
