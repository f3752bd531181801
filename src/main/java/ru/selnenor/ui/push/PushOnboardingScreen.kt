/*
 * Renders the first-run push setup screen, where the user highlights one delivery transport and
 * confirms it; for RuStore, a self-check must pass before confirming is allowed.
 * PushOnboardingScreen collects the view model's uiState and derives from it which cards are
 * visible and whether Continue is enabled. User actions go back up as calls to model.highlight,
 * model.onStoreDownloadClicked and model.confirm, and every ON_RESUME is reported through
 * model.onScreenResumed. ProviderCard and RadioDot draw the cards; CheckPanel, CheckRow and
 * StatusDot draw the self-check state from PushSelfCheckUiState. The small private functions only
 * map enum cases to string resource IDs.
 */
package ru.selnenor.ui.push

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import ru.selnenor.MainActivity
import ru.selnenor.R
import ru.selnenor.platform.core.intent.openExternalUrl
import ru.selnenor.push.core.PushTransport
import ru.selnenor.push.core.probe.PushSelfCheckRunner
import ru.selnenor.push.core.selection.PushProviderAvailability
import ru.selnenor.ui.i18n.findActivity
import ru.selnenor.ui.theme.LocalAppColors

/** Страница RuStore с инструкцией по установке. */
private const val RUSTORE_INSTALL_URL = "https://www.rustore.ru/instruction"

/** Порядок в списке: Google первым, RuStore вторым; микро-SSE добавляется отдельно. */
private val TRANSPORTS = listOf(PushTransport.GOOGLE, PushTransport.RUSTORE)

/**
 * Экран первого включения push-уведомлений. Кнопка «Продолжить» неактивна, пока не выбран
 * провайдер, а для RuStore — пока не пройден ⚡-чек. Тап по карточке = подсветка (выбор);
 * «Продолжить» передаёт выбор в model.confirm вместе с onCompleted.
 *
 * Контент прокручиваемый, а CTA «Продолжить» вынесена в собственный нижний блок с разделителем:
 * так кнопка и её hint никогда не перекрываются карточками.
 */
@Composable
fun PushOnboardingScreen(
    onCompleted: () -> Unit,
    onBack: (() -> Unit)? = null,
    model: PushOnboardingViewModel = hiltViewModel(),
) {
    // The State holder itself is kept, not just its current value, because it is passed to
    // PushOnboardingAnimatedContent below; the `state` delegate on the next line reads the same
    // holder.
    val stateDelegate = model.uiState.collectAsState()
    val state by stateDelegate
    // Needed both to find the host Activity and to open the external install page from the RuStore
    // card.
    val context = LocalContext.current
    val colors = LocalAppColors.current
    // Хост-Activity, если это MainActivity; иначе null.
    val activity = remember(context) { context.findActivity() as? MainActivity }

    // На каждом ON_RESUME (например, при возврате из магазина) экран сообщает об этом модели.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is keyed on lifecycleOwner, so a new owner removes the old observer in onDispose
    // and registers a fresh one. Without onDispose, the observer would keep calling the model
    // after the screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                model.onScreenResumed()
            }
        }
        // An androidx Lifecycle replays events to a new observer until it reaches the current
        // state, so registering on an already resumed owner also triggers one onScreenResumed
        // right away.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Based on the highlighted card, not on state.currentSelection, so the check panel follows the
    // user's tap immediately.
    val rustoreSelected = state.highlighted == PushTransport.RUSTORE
    // «Продолжить» доступна: провайдер выбран — и, для RuStore, ⚡-чек пройден (тестовое пришло).
    // Google и микро-SSE — без чека, для них достаточно выбора.
    val canContinue = state.highlighted != null && (!rustoreSelected || state.check.passed)
    val scrollState = rememberScrollState()

    // Авто-скролл к низу при каждой смене фазы ⚡-чека или числа его шагов, кроме IDLE
    // (там блока ещё нет).
    val checkPhase = state.check.phase
    val stepCount = state.check.steps.size
    // The coroutine restarts whenever phase or step count changes, which cancels a scroll still in
    // progress. A step changing only its status, such as RUNNING to OK, changes neither key and so
    // does not scroll.
    LaunchedEffect(checkPhase, stepCount) {
        // Reads the live state, not the captured key, and skips IDLE; scrolling to maxValue at
        // that point would only move the cards.
        if (state.check.phase != PushSelfCheckUiState.Phase.IDLE) {
            scrollState.animateScrollTo(scrollState.maxValue)
        }
    }

    // The outer column applies the status bar and navigation bar insets once, so neither the
    // header nor the bottom button block needs its own.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.scaffold)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // Шапка с «<» — только когда экран можно закрыть.
        if (onBack != null) {
            // Shown only when a back callback exists; the scrolling column above uses 4dp top
            // padding in that case instead of 32dp, so the title is not pushed too far down.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 4.dp, top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = colors.textPrimary)
                }
            }
        }

        // Прокручиваемое содержимое: заголовок, карточки провайдеров и (для RuStore) панель чека.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(scrollState)
                .padding(horizontal = 20.dp)
                .padding(top = if (onBack == null) 32.dp else 4.dp, bottom = 8.dp),
        ) {
            // Title and subtitle sit inside the scrolling column, so on short screens they scroll
            // away together with the cards.
            Text(
                text = stringResource(R.string.push_setup_title),
                color = colors.textPrimary,
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold,
                lineHeight = 30.sp,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = stringResource(R.string.push_setup_subtitle),
                color = colors.textSecondary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 21.sp,
            )

            Spacer(Modifier.height(22.dp))

            // While loading, a 140dp spinner replaces both the cards and the check panel, because
            // both sit in the else branch.
            if (state.isLoading) {
                Box(Modifier.fillMaxWidth().height(140.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = colors.primary)
                }
            } else {
                // Карточку микро-SSE показываем, только если она уже выбрана или подсвечена,
                // либо если Google-сервисов на устройстве нет и ⚡-чек не пройден.
                val googleAvailable =
                    state.capabilities.statusOf(PushTransport.GOOGLE) != PushProviderAvailability.NOT_INSTALLED
                // Only NOT_INSTALLED counts as Google missing; UNKNOWN and NOT_AUTHORIZED still
                // hide the micro-SSE card. The four keys cover every value read in the block.
                // Example: nothing selected, Google not installed, check not passed gives three
                // cards. After RuStore passes the check with RuStore highlighted, the condition is
                // false and the list drops back to two cards. If WEBSOCKET is highlighted or
                // currently selected, its card stays.
                val visibleTransports = remember(
                    state.currentSelection,
                    state.highlighted,
                    googleAvailable,
                    state.check.passed,
                ) {
                    if (state.currentSelection == PushTransport.WEBSOCKET ||
                        state.highlighted == PushTransport.WEBSOCKET ||
                        (!googleAvailable && !state.check.passed)
                    ) {
                        // Appended at the end, so the micro-SSE card, when shown, is always the
                        // last card.
                        TRANSPORTS + PushTransport.WEBSOCKET
                    } else {
                        TRANSPORTS
                    }
                }
                // The spacer is added only before the second and later cards, so the first card
                // starts directly below the subtitle.
                visibleTransports.forEachIndexed { index, transport ->
                    if (index > 0) Spacer(Modifier.height(12.dp))
                    // Looked up per card and used for three things: the dimmed, non-clickable
                    // state, the red note, and whether a download button appears.
                    val availability = state.capabilities.statusOf(transport)
                    // A card with NOT_INSTALLED gets installed = false, and ProviderCard then
                    // ignores taps, so such a transport can never become highlighted from here. A
                    // NOT_AUTHORIZED card stays tappable.
                    ProviderCard(
                        badge = stringResource(transportBadgeRes(transport)),
                        title = pushTransportTitle(transport),
                        subtitle = stringResource(transportSubtitleRes(transport)),
                        availability = availability,
                        selected = transport == state.highlighted,
                        installed = availability != PushProviderAvailability.NOT_INSTALLED,
                        onClick = { model.highlight(transport) },
                        onDownload = if (transport == PushTransport.RUSTORE &&
                            availability == PushProviderAvailability.NOT_INSTALLED
                        ) {
                            { model.onStoreDownloadClicked(context.openExternalUrl(RUSTORE_INSTALL_URL)) }
                        } else {
                            // Every other card gets no download button, including RuStore when it
                            // is installed, not authorized or UNKNOWN.
                            null
                        },
                    )
                }

                // Панель чека под выбранным RuStore анимированно «разворачивается».
                // «Продолжить» ниже, в собственном нижнем блоке, и никогда не перекрывается этим разворотом.
                AnimatedVisibility(
                    visible = rustoreSelected,
                    enter = fadeIn(tween(280)) + slideInVertically(tween(280)) { it / 4 },
                    exit = fadeOut(tween(120)) + shrinkVertically(tween(120)),
                ) {
                    // The panel fades in and slides up from a quarter of its own height over
                    // 280ms: a 400px panel starts 100px lower. It leaves faster, fading and
                    // shrinking over 120ms. The activity passed here is null when the host is not
                    // MainActivity.
                    PushOnboardingAnimatedContent(
                        viewModel = model,
                        activity = activity,
                        stateDelegate = stateDelegate,
                    )
                }
            }
        }

        // ── Нижний блок: CTA «Продолжить» + hint — всегда на виду, с разделителем над собой. ──
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.scaffold)
                .padding(horizontal = 20.dp)
                .padding(top = 12.dp, bottom = 20.dp),
        ) {
            // A 1dp divider line at the top of the fixed bottom block separates it from the
            // scrolling cards above.
            Box(Modifier.fillMaxWidth().height(1.dp).background(colors.divider))
            Spacer(Modifier.height(12.dp))
            // onCompleted is not called here; it is handed to model.confirm together with the tap.
            // While disabled, the button uses buttonBg and textHint instead of the accent colors.
            Button(
                onClick = { model.confirm(onCompleted) },
                enabled = canContinue,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.primary,
                    contentColor = colors.textOnAccent,
                    disabledContainerColor = colors.buttonBg,
                    disabledContentColor = colors.textHint,
                ),
            ) {
                Text(
                    text = stringResource(R.string.push_setup_continue),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(10.dp))
            // Branch order matters: null is tested first, so the RuStore test never sees an empty
            // highlight. Examples: nothing highlighted gives hint_pick; RuStore not yet passed
            // gives hint_check; Google or a passed RuStore gives hint_ready, exactly when Continue
            // is enabled.
            Text(
                text = stringResource(
                    when {
                        // Ещё ничего не выбрано.
                        state.highlighted == null -> R.string.push_setup_hint_pick
                        // Выбран RuStore, но ⚡-чек ещё не прошёл.
                        rustoreSelected && !state.check.passed -> R.string.push_setup_hint_check
                        else -> R.string.push_setup_hint_ready
                    },
                ),
                color = colors.textHint,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** Заголовок карточки провайдера. */
@Composable
fun pushTransportTitle(transport: PushTransport): String = when (transport) {
    // The when is used as a value, so it must cover every PushTransport case. A new transport
    // fails to compile until it is mapped here and in the subtitle and badge helpers below.
    PushTransport.GOOGLE -> stringResource(R.string.push_transport_google_title)
    PushTransport.RUSTORE -> stringResource(R.string.push_transport_rustore_title)
    PushTransport.WEBSOCKET -> stringResource(R.string.push_transport_websocket_title)
}

/** Описание канала — показываем на каждой карточке, а не только на выбранной. */
private fun transportSubtitleRes(transport: PushTransport): Int = when (transport) {
    // The subtitle comes from a resource ID rather than a composable call, so the caller resolves
    // it with stringResource.
    PushTransport.GOOGLE -> R.string.push_setup_google_desc
    PushTransport.RUSTORE -> R.string.push_setup_rustore_desc
    PushTransport.WEBSOCKET -> R.string.push_transport_websocket_subtitle
}

/** Значок на карточке провайдера. */
private fun transportBadgeRes(transport: PushTransport): Int = when (transport) {
    // The badge is shown above the title in small, bold hint-colored text.
    PushTransport.GOOGLE -> R.string.push_setup_badge_google
    PushTransport.RUSTORE -> R.string.push_setup_badge_rustore
    PushTransport.WEBSOCKET -> R.string.push_setup_badge_websocket
}

// ── Карточки провайдеров ─────────────────────────────────────────────────────
@Composable
private fun ProviderCard(
    badge: String,
    title: String,
    subtitle: String,
    availability: PushProviderAvailability,
    selected: Boolean,
    installed: Boolean,
    onClick: () -> Unit,
    onDownload: (() -> Unit)? = null,
) {
    // Draws one transport card. Selection is shown three ways at once: card color, border width
    // and color, and the radio dot.
    val colors = LocalAppColors.current
    // A missing provider is dimmed to 55% alpha, and only the plain Modifier is chained, so the
    // card has no click handler at all rather than a disabled one.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (installed) 1f else 0.55f)
            // Карточка не выбирается, пока провайдера нет на устройстве.
            .then(if (installed) Modifier.clickable(onClick = onClick) else Modifier),
        shape = RoundedCornerShape(20.dp),
        color = if (selected) colors.surfaceVariant else colors.cardBg,
        border = BorderStroke(
            width = if (selected) 1.5.dp else 1.dp,
            color = if (selected) colors.primary else colors.divider,
        ),
    ) {
        // The dot sits at the left, and the text column takes the remaining width through
        // weight(1f), so long subtitles wrap instead of pushing the dot off.
        Row(modifier = Modifier.padding(16.dp)) {
            RadioDot(selected)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = badge,
                    color = colors.textHint,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = title,
                    color = colors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = subtitle,
                    color = colors.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
                // Пояснение, если провайдер не готов к работе.
                availabilityNoteRes(availability)?.let { noteRes ->
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = stringResource(noteRes),
                        color = colors.error,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                if (onDownload != null) {
                    Spacer(Modifier.height(6.dp))
                    // The TextButton handles its own clicks, so the install link still works on a
                    // dimmed RuStore card that itself ignores taps.
                    TextButton(onClick = onDownload) {
                        Text(
                            text = stringResource(R.string.push_setup_download_rustore),
                            color = colors.primary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}

/** Кружок-радио: тонкое кольцо ↔ толстое кольцо цвета primary. */
@Composable
private fun RadioDot(selected: Boolean) {
    // A 22dp circle filled with cardBg with a border drawn on top. Selected, a 7dp ring leaves an
    // 8dp inner fill (22 − 2×7). Unselected, a 2dp ring leaves 18dp.
    val colors = LocalAppColors.current
    Box(
        modifier = Modifier
            .padding(top = 2.dp)
            .size(22.dp)
            .background(colors.cardBg, CircleShape)
            .border(
                if (selected) 7.dp else 2.dp,
                if (selected) colors.primary else colors.outline,
                CircleShape,
            ),
    )
}

/**
 * Панель ⚡-чека:
 *  - заголовок/описание и цвет статус-точки меняются по фазе;
 *  - строки шагов с пульсирующими точками;
 *  - fix-кнопка под упавший шаг и совет про автозапуск, если тестовое не дошло;
 *  - ⚡-кнопка (outline в фирменном цвете) запускает чек.
 */
@Composable
internal fun CheckPanel(
    state: PushSelfCheckUiState,
    onRunCheck: () -> Unit,
    onResolve: (() -> Unit)?,
    onGrantNotifications: (() -> Unit)?,
    onOpenAutostart: (() -> Unit)?,
    resolving: Boolean,
) {
    // Draws the self-check card from PushSelfCheckUiState and its callbacks. Any callback that is
    // null hides its matching action button. resolving disables that button but not the run
    // button.
    val colors = LocalAppColors.current
    // One exhaustive when picks the title, body and dot color together, so every phase always has
    // all three.
    val (titleRes, bodyRes, stateColor) = when (state.phase) {
        PushSelfCheckUiState.Phase.IDLE -> Triple(
            R.string.push_setup_check_idle_title, R.string.push_setup_check_idle_body, colors.outline,
        )
        PushSelfCheckUiState.Phase.RUNNING -> Triple(
            R.string.push_setup_check_running_title, R.string.push_setup_check_running_body, colors.primary,
        )
        PushSelfCheckUiState.Phase.SUCCESS -> Triple(
            R.string.push_setup_check_ok_title, R.string.push_setup_check_ok_body, colors.success,
        )
        PushSelfCheckUiState.Phase.FAILED -> Triple(
            R.string.push_setup_check_failed_title, R.string.push_setup_check_failed_body, colors.error,
        )
    }

    Column(modifier = Modifier.padding(top = 18.dp), horizontalAlignment = Alignment.Start) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = colors.cardBg,
            border = BorderStroke(1.dp, colors.divider),
        ) {
            Column(modifier = Modifier.padding(18.dp)) {
                // Заголовок фазы со статус-точкой.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Pulsing follows state.running, not the phase value, so the header dot and
                    // the run button's spinner share one source.
                    StatusDot(stateColor, pulsing = state.running)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = stringResource(titleRes),
                        color = colors.textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    text = stringResource(bodyRes),
                    color = colors.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 19.sp,
                )

                // Шаги — если они уже есть.
                if (state.steps.isNotEmpty()) {
                    Spacer(Modifier.height(14.dp))
                    state.steps.forEachIndexed { index, step ->
                        if (index > 0) Spacer(Modifier.height(8.dp))
                        CheckRow(step)
                    }
                }

                // Совет про автозапуск — только когда тестовое не дошло, а кроме доставки
                // ни один шаг не упал.
                val autostartFix = if (onOpenAutostart != null && state.deliveryTimedOut &&
                    state.steps.none {
                        // Only failed steps other than DELIVERY block the autostart advice.
                        // Example: deliveryTimedOut with HOST_APP, NOTIFICATIONS and TOKEN OK and
                        // DELIVERY FAILED passes, so the advice is shown. If NOTIFICATIONS also
                        // failed, it is not shown. An empty step list passes, because none() is
                        // true for an empty list.
                        it.step != PushSelfCheckRunner.Step.DELIVERY &&
                            it.status == PushSelfCheckRunner.StepStatus.FAILED
                    }
                ) {
                    onOpenAutostart
                } else {
                    null
                }
                // The advice text appears just above the action button that opens autostart
                // settings; both come from the same autostartFix value.
                if (autostartFix != null) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = stringResource(R.string.push_setup_delivery_hint_miui),
                        color = colors.textSecondary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 18.sp,
                    )
                }

                // Fix-кнопка под упавший шаг: хост-приложение / уведомления / автозапуск.
                val fix = when {
                    // At most one action button is shown, chosen in order: HOST_APP first, then
                    // NOTIFICATIONS, then autostart. If HOST_APP failed but onResolve is null, the
                    // next branch is tried. Only the first two branches require phase FAILED,
                    // through stepFailed.
                    stepFailed(state, PushSelfCheckRunner.Step.HOST_APP) && onResolve != null ->
                        R.string.push_setup_fix_rustore to onResolve
                    stepFailed(state, PushSelfCheckRunner.Step.NOTIFICATIONS) && onGrantNotifications != null ->
                        R.string.push_setup_fix_notifications to onGrantNotifications
                    autostartFix != null -> R.string.push_setup_fix_autostart to autostartFix
                    else -> null
                }
                // The pair holds the label resource and the callback; the button is disabled while
                // resolving is true, so it cannot be tapped again during resolution.
                if (fix != null) {
                    Spacer(Modifier.height(12.dp))
                    TextButton(
                        onClick = fix.second,
                        enabled = !resolving,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            text = stringResource(fix.first),
                            color = colors.primary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }

                // ⚡-кнопка outline в фирменном цвете: «Проверить» до прохождения, ➜ — после.
                Spacer(Modifier.height(14.dp))
                // Disabled only while running. The disabled colors keep the primary content color,
                // so the spinner and text stay in the accent color during a run.
                Button(
                    onClick = onRunCheck,
                    enabled = !state.running,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp),
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(1.5.dp, colors.primary),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colors.cardBg,
                        contentColor = colors.primary,
                        disabledContainerColor = colors.surfaceVariant,
                        disabledContentColor = colors.primary,
                    ),
                ) {
                    // running is tested before passed, so a check started again after success
                    // shows progress, not the arrow. In every branch the button still calls
                    // onRunCheck; only its label changes.
                    when {
                        state.running -> {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = colors.primary,
                                strokeWidth = 2.dp,
                            )
                            Spacer(Modifier.width(10.dp))
                            Text(
                                text = stringResource(R.string.push_setup_check_in_progress),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        state.passed -> Text(
                            text = "⚡ →",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        else -> Text(
                            text = "⚡ " + stringResource(R.string.push_setup_check_button),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}

/**
 * True only when the whole check is in phase FAILED and the first entry for this step has status
 * FAILED. A step missing from the list yields null, which compares as false.
 */
private fun stepFailed(state: PushSelfCheckUiState, step: PushSelfCheckRunner.Step): Boolean =
    state.phase == PushSelfCheckUiState.Phase.FAILED &&
        state.steps.firstOrNull { it.step == step }?.status == PushSelfCheckRunner.StepStatus.FAILED

/** Строка шага чека: цветная точка + подпись + статус-текст; RUNNING-точка пульсирует. */
@Composable
private fun CheckRow(step: PushSelfCheckRunner.StepState) {
    // Maps one step's status to two separate values: the value text with its color, and the dot
    // color.
    val colors = LocalAppColors.current
    // For OK and FAILED, the text is specific to the step through stepOkRes and stepFailedRes;
    // PENDING and RUNNING use the same text for every step.
    val (valueRes, valueColor) = when (step.status) {
        PushSelfCheckRunner.StepStatus.PENDING -> R.string.push_setup_value_pending to colors.textHint
        PushSelfCheckRunner.StepStatus.RUNNING -> R.string.push_setup_value_checking to colors.textSecondary
        PushSelfCheckRunner.StepStatus.OK -> stepOkRes(step.step) to colors.success
        PushSelfCheckRunner.StepStatus.FAILED -> stepFailedRes(step.step) to colors.error
    }
    val dotColor = when (step.status) {
        PushSelfCheckRunner.StepStatus.PENDING -> colors.outline
        PushSelfCheckRunner.StepStatus.RUNNING -> colors.primary
        PushSelfCheckRunner.StepStatus.OK -> colors.success
        PushSelfCheckRunner.StepStatus.FAILED -> colors.error
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surfaceVariant, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The label side takes the remaining width through weight(1f), so a long label wraps while
        // the status text on the right keeps its full width.
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            StatusDot(dotColor, pulsing = step.status == PushSelfCheckRunner.StepStatus.RUNNING)
            Spacer(Modifier.width(10.dp))
            Text(
                text = stringResource(stepLabelRes(step.step)),
                color = colors.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 17.sp,
            )
        }
        Spacer(Modifier.width(10.dp))
        Text(
            text = stringResource(valueRes),
            color = valueColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * The transition is created only inside the pulsing branch. When pulsing turns off, its remembered
 * state is dropped, and a later pulse starts again from 0.35.
 */
@Composable
private fun StatusDot(color: Color, pulsing: Boolean) {
    val alpha = if (pulsing) {
        val transition = rememberInfiniteTransition(label = "push-check-dot")
        // Alpha goes from 0.35 to 1 in 700ms and back, so one full pulse takes 1400ms.
        val value by transition.animateFloat(
            initialValue = 0.35f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
            label = "push-check-dot-alpha",
        )
        value
    } else {
        1f
    }
    // alpha comes before background in the chain, so the filled circle itself fades.
    Box(modifier = Modifier.size(8.dp).alpha(alpha).background(color, CircleShape))
}

/**
 * Label text for each step row in CheckRow.
 */
private fun stepLabelRes(step: PushSelfCheckRunner.Step): Int = when (step) {
    PushSelfCheckRunner.Step.HOST_APP -> R.string.push_setup_step_host
    PushSelfCheckRunner.Step.NOTIFICATIONS -> R.string.push_setup_step_notifications
    PushSelfCheckRunner.Step.TOKEN -> R.string.push_setup_step_token
    PushSelfCheckRunner.Step.DELIVERY -> R.string.push_setup_step_delivery
}

/**
 * Status text shown when a step ends OK.
 */
private fun stepOkRes(step: PushSelfCheckRunner.Step): Int = when (step) {
    PushSelfCheckRunner.Step.HOST_APP -> R.string.push_setup_value_installed
    PushSelfCheckRunner.Step.NOTIFICATIONS -> R.string.push_setup_value_granted
    PushSelfCheckRunner.Step.TOKEN -> R.string.push_setup_value_received
    PushSelfCheckRunner.Step.DELIVERY -> R.string.push_setup_value_delivered
}

/**
 * Status text shown when a step ends FAILED; the check card's own failure text comes from the
 * phase instead.
 */
private fun stepFailedRes(step: PushSelfCheckRunner.Step): Int = when (step) {
    PushSelfCheckRunner.Step.HOST_APP -> R.string.push_setup_value_host_failed
    PushSelfCheckRunner.Step.NOTIFICATIONS -> R.string.push_setup_value_denied
    PushSelfCheckRunner.Step.TOKEN -> R.string.push_setup_value_token_failed
    PushSelfCheckRunner.Step.DELIVERY -> R.string.push_setup_value_not_delivered
}

/** @return ресурс пояснения для не установленного или не авторизованного провайдера; иначе null. */
private fun availabilityNoteRes(availability: PushProviderAvailability): Int? = when (availability) {
    // AVAILABLE and UNKNOWN both return null, so an undetermined status shows no note on the card.
    PushProviderAvailability.AVAILABLE -> null
    PushProviderAvailability.NOT_INSTALLED -> R.string.push_avail_not_installed
    PushProviderAvailability.NOT_AUTHORIZED -> R.string.push_avail_not_authorized
    PushProviderAvailability.UNKNOWN -> null
}
