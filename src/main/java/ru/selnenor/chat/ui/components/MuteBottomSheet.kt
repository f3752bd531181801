/*
 * Shows a modal bottom sheet for a chat's notification settings, in two stages: a list of options
 * and a scroll wheel for choosing a mute duration. MuteBottomSheet keeps the current stage in
 * local state and uses AnimatedContent to swap OptionsContent and DurationContent. The "mute for…"
 * row moves the sheet to DURATION, and the back button returns it to OPTIONS. DurationContent owns
 * the selected index, and DurationWheel reports the centred row back to it through a callback. On
 * confirm, that index is looked up in DURATION_PRESETS and the preset's code goes to
 * onMuteForDuration. The option rows and the confirm button ignore taps while isMuting is true.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope.SlideDirection
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.collectLatest
import ru.selnenor.chat.core.model.ChatMuteState
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.util.localePopupProviders

/**
 * Points at the "1h" preset, so the wheel starts there. It must stay a valid index into
 * DURATION_PRESETS, because DurationContent reads DURATION_PRESETS[selectedIndex] without a bounds
 * check.
 */
private const val DEFAULT_DURATION_INDEX = 1

/**
 * List order is wheel order. The same index chooses both the highlighted row and the code sent on
 * confirm, so reordering entries changes both together.
 */
internal val DURATION_PRESETS = listOf(
    DurationPreset("30m", R.string.chat_mute_dur_30m),
    DurationPreset("1h",  R.string.chat_mute_dur_1h),
    DurationPreset("2h",  R.string.chat_mute_dur_2h),
    DurationPreset("3h",  R.string.chat_mute_dur_3h),
    DurationPreset("4h",  R.string.chat_mute_dur_4h),
    DurationPreset("6h",  R.string.chat_mute_dur_6h),
    DurationPreset("8h",  R.string.chat_mute_dur_8h),
    DurationPreset("12h", R.string.chat_mute_dur_12h),
    DurationPreset("24h", R.string.chat_mute_dur_24h),
)

/**
 * Нижний лист управления уведомлениями чата.
 *
 * Шаг 1 (OPTIONS) — список действий:
 * - «Включить уведомления» (скрыто при AllOn)
 * - «Выключить звук»
 * - «Заглушить на...» → переход на шаг DURATION
 * - «Заглушить навсегда»
 *
 * Шаг 2 (DURATION) — барабан-колесо выбора времени.
 *
 * @param isVisible     Показывать ли лист.
 * @param isMuting      Блокирует кнопки.
 * @param muteState     Текущее состояние; при AllOn пункт «Включить уведомления» скрыт.
 * @param showDuration  При `true` лист открывается сразу на шаге DURATION.
 * @param onDismiss     Закрыть без действий.
 * @param onUnmute      Включить все уведомления.
 * @param onMuteSound   Выключить звук.
 * @param onMuteForDuration Заглушить на [code]: "30m", "1h", …, "24h".
 * @param onMuteForever Заглушить навсегда.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MuteBottomSheet(
    isVisible: Boolean,
    isMuting: Boolean,
    muteState: ChatMuteState,
    colors: ChatUiColors,
    onDismiss: () -> Unit,
    onUnmute: () -> Unit,
    onMuteSound: () -> Unit,
    onMuteForDuration: (code: String) -> Unit,
    onMuteForever: () -> Unit,
    showDuration: Boolean = false,
) {
    // Returning before any remember call means no sheet state, stage or wheel selection outlives a
    // hidden period. Each time the sheet is shown, it starts again from showDuration and the
    // default preset.
    if (!isVisible) return

    // With skipPartiallyExpanded the sheet opens straight to full height, not to a half-expanded
    // position.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Keyed on showDuration, so if the caller flips that flag while the sheet is visible, the
    // stage resets. isVisible is always true past the early return, so that key never changes
    // here.
    var stage by remember(isVisible, showDuration) {
        mutableStateOf(if (showDuration) MuteStage.DURATION else MuteStage.OPTIONS)
    }
    // The providers are read in the caller's composition and supplied again around the sheet
    // content by CompositionLocalProvider below.
    val localeProviders = localePopupProviders()
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colors.cardBg,
    ) {
        CompositionLocalProvider(*localeProviders) {
            // Going forward to DURATION slides content to the left, and going back slides it to
            // the right. Slides and fade-in take 220 ms, while fade-out takes 180 ms, so the old
            // stage is gone before the slide ends.
            AnimatedContent(
                targetState = stage,
                transitionSpec = {
                    if (targetState == MuteStage.DURATION) {
                        (slideIntoContainer(SlideDirection.Left, tween(220)) + fadeIn(tween(220)))
                            .togetherWith(
                                slideOutOfContainer(SlideDirection.Left, tween(220)) +
                                fadeOut(tween(180))
                            )
                    } else {
                        (slideIntoContainer(SlideDirection.Right, tween(220)) + fadeIn(tween(220)))
                            .togetherWith(
                                slideOutOfContainer(SlideDirection.Right, tween(220)) +
                                fadeOut(tween(180))
                            )
                    }
                },
                label = "MuteSheet",
            ) { currentStage ->
                when (currentStage) {
                    // onShowDuration only changes the local stage. The caller is not told that the
                    // duration step opened.
                    MuteStage.OPTIONS -> OptionsContent(
                        colors = colors,
                        isMuting = isMuting,
                        state = muteState,
                        onUnmute = onUnmute,
                        onMuteSound = onMuteSound,
                        onShowDuration = { stage = MuteStage.DURATION },
                        onMuteForever = onMuteForever,
                    )
                    // AnimatedContent drops DURATION content after moving back to OPTIONS. The
                    // remembered selection inside DurationContent is therefore lost, and the next
                    // visit starts again at DEFAULT_DURATION_INDEX.
                    MuteStage.DURATION -> DurationContent(
                        colors = colors,
                        isMuting = isMuting,
                        onBack = { stage = MuteStage.OPTIONS },
                        onMuteForDuration = onMuteForDuration,
                    )
                }
            }
        }
    }
}

// ── Шаг 1: список опций ────────────────────────────────────────────────────

@Composable
internal fun OptionsContent(
    colors: ChatUiColors,
    isMuting: Boolean,
    state: ChatMuteState,
    onUnmute: () -> Unit,
    onMuteSound: () -> Unit,
    onShowDuration: () -> Unit,
    onMuteForever: () -> Unit,
) {
    // Any state other than AllOn counts as partly muted and shows the unmute row.
    val allOn = state == ChatMuteState.AllOn

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 8.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // «Включить уведомления» — видно только когда что-то заглушено
        if (!allOn) {
            // Uses the primary colour for both text and icon. The other rows default to
            // textPrimary, except the forever row.
            MuteOptionRow(
                icon = Icons.Default.Notifications,
                text = stringResource(R.string.chat_mute_enable_notifications),
                enabled = !isMuting,
                textColor = colors.primary,
                iconTint = colors.primary,
                colors = colors,
                onClick = onUnmute,
            )
        }

        MuteOptionRow(
            icon = Icons.Default.VolumeOff,
            text = stringResource(R.string.chat_mute_sound_off),
            enabled = !isMuting,
            colors = colors,
            onClick = onMuteSound,
        )

        // This row's callback opens the duration step instead of muting directly.
        MuteOptionRow(
            icon = Icons.Default.NotificationsOff,
            text = stringResource(R.string.chat_mute_temporary),
            enabled = !isMuting,
            colors = colors,
            onClick = onShowDuration,
        )

        // Text and icon use colors.error, unlike the neutral rows above.
        MuteOptionRow(
            icon = Icons.Default.NotificationsOff,
            text = stringResource(R.string.chat_mute_forever),
            enabled = !isMuting,
            textColor = colors.error,
            iconTint = colors.error,
            colors = colors,
            onClick = onMuteForever,
        )

        // Adds to the 4 dp spacedBy gap, so there are 8 dp after the last row, on top of the 12 dp
        // vertical padding.
        Spacer(modifier = Modifier.height(4.dp))
    }
}

/**
 * One full-width tappable row with an icon and a label. The default colours come from the colors
 * parameter, which Kotlin allows because it is declared earlier. With enabled false, clickable
 * ignores taps and shows no ripple.
 */
@Composable
private fun MuteOptionRow(
    icon: ImageVector,
    text: String,
    colors: ChatUiColors,
    enabled: Boolean,
    onClick: () -> Unit,
    textColor: Color = colors.textPrimary,
    iconTint: Color = colors.textPrimary,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = { onClick() })
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description, so only the Text label describes the row.
        Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = iconTint)
        Spacer(modifier = Modifier.size(16.dp))
        Text(text, color = textColor, fontSize = 16.sp)
    }
}

// ── Шаг 2: колесо выбора времени ───────────────────────────────────────────

@Composable
internal fun DurationContent(
    colors: ChatUiColors,
    isMuting: Boolean,
    onBack: () -> Unit,
    onMuteForDuration: (code: String) -> Unit,
) {
    // Held here, not in the wheel, so the confirm button can read the latest value at tap time.
    var selectedIndex by remember { mutableStateOf(DEFAULT_DURATION_INDEX) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp)
            .padding(bottom = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Заголовок с кнопкой «Назад»
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back button is not tied to isMuting, so the user can go back to OPTIONS while a
            // mute call is still running.
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.chat_action_back),
                    tint = colors.textPrimary,
                )
            }
            Text(
                stringResource(R.string.chat_mute_duration_title),
                color = colors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(start = 4.dp),
            )
        }

        // The wheel uses selectedIndex only for its starting scroll position. After that, it
        // drives selectedIndex through the callback.
        DurationWheel(
            colors = colors,
            selectedIndex = selectedIndex,
            onSelectedIndexChanged = { selectedIndex = it },
        )

        Spacer(modifier = Modifier.height(16.dp))

        // The preset is looked up when the button is tapped, so a fling that has just settled is
        // already reflected. While isMuting is true, taps are ignored and the background falls to
        // half alpha.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    enabled = !isMuting,
                    onClick = { onMuteForDuration(DURATION_PRESETS[selectedIndex].code) },
                )
                .background(
                    color = if (isMuting) colors.primary.copy(alpha = 0.5f) else colors.primary,
                    shape = RoundedCornerShape(14.dp),
                )
                .padding(vertical = 14.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label is always white, whatever theme colours are passed in.
            Text(
                stringResource(R.string.chat_action_confirm),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * A five-row-high snapping list of presets. The centred row is worked out from the scroll
 * position, highlighted while scrolling, and reported through onSelectedIndexChanged. A fixed
 * overlay draws lines around the centre slot.
 */
@Composable
private fun DurationWheel(
    colors: ChatUiColors,
    selectedIndex: Int,
    onSelectedIndexChanged: (Int) -> Unit,
) {
    // This one value sets item height, container height (5 rows), content padding (2 rows) and
    // overlay height, so the centre slot always lines up with one item.
    val rowHeight = 44.dp
    val density = LocalDensity.current
    // With 2 rows of top padding, the first visible item at zero offset sits in the middle slot.
    // Starting the list at selectedIndex therefore centres that preset.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = selectedIndex)
    val flingBehavior = rememberSnapFlingBehavior(lazyListState = listState)

    // Индекс строки, оказавшейся в центре колеса
    val centerIdx by remember {
        // If the first item has scrolled more than half a row out of its slot, the next item fills
        // most of the centre. Example: 44 dp at density 2 is 88 px, so an offset of 50 gives first
        // + 1, and an offset of 40 gives first.
        derivedStateOf {
            val first = listState.firstVisibleItemIndex
            val offset = listState.firstVisibleItemScrollOffset
            val rowPx = with(density) { rowHeight.toPx() }
            if (offset > rowPx / 2) first + 1 else first
        }
    }

    // listState is remembered, so this collector starts once for each wheel instance. snapshotFlow
    // emits only when centerIdx changes, beginning with its current value. The first report equals
    // the starting selection.
    LaunchedEffect(listState) {
        snapshotFlow { centerIdx }.collectLatest { idx ->
            onSelectedIndexChanged(idx)
        }
    }

    // Five rows in total: two above the centre slot, the centre slot, and two below.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(rowHeight * 5),
        contentAlignment = Alignment.Center,
    ) {
        // Padding of two rows above and below lets the first and last presets scroll into the
        // centre slot. The snap fling makes each scroll end with a row aligned.
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            flingBehavior = flingBehavior,
            contentPadding = PaddingValues(vertical = rowHeight * 2),
        ) {
            // isCenter follows centerIdx on every scroll frame, so the highlight moves during a
            // drag as well as after snapping.
            itemsIndexed(DURATION_PRESETS) { index, preset ->
                val isCenter = index == centerIdx
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(rowHeight),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(preset.labelRes),
                        color = if (isCenter) colors.primary else colors.textSecondary,
                        fontSize = 18.sp,
                        fontWeight = if (isCenter) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }
        // Линии-границы выбранной строки
        val lineColor = colors.primary
        // Contained by the parent Box, which centres this row-high box over the list. It is drawn
        // after the LazyColumn, so its lines sit on top of the list. It has no pointer handling,
        // so it does not block scrolling.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(rowHeight)
                .defaultMinSize(minHeight = rowHeight)
                .drawBehind {
                    // The lines are drawn on the box's top and bottom edges, so each stroke sits
                    // half inside and half outside the box, and drawBehind does not clip it.
                    val strokePx = 1.5.dp.toPx()
                    drawLine(lineColor, Offset(0f, 0f), Offset(size.width, 0f), strokePx)
                    drawLine(lineColor, Offset(0f, size.height), Offset(size.width, size.height), strokePx)
                },
        )
    }
}
