/*
 * Renders the chat wallpaper picker. It offers preset tiles in a two-column grid, a wrapping row
 * of fixed hex colour chips, and, only in global mode, a row for picking a photo. WallpaperScreen
 * collects WallpaperViewModel.uiState and sends each tap to a model call; the next state then
 * decides which tile, chip or photo row carries the accent border and check mark. A non-blank
 * custom colour outranks an image, and an image outranks a preset, so a preset tile is marked only
 * when neither is set. Error and premium-required flags are one-shot signals: the screen shows
 * them, then hands them back through consumeError and consumePremiumRequired.
 */
package ru.selnenor.ui.wallpaper

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import ru.selnenor.R
import ru.selnenor.chat.ui.screen.ChatWallpaperPreset
import ru.selnenor.chat.ui.screen.ChatWallpaperPresets
import ru.selnenor.chat.ui.screen.ChatWallpaperSpec
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.ui.premium.PremiumUpsellDialog
import ru.selnenor.ui.theme.LocalAppColors
import ru.selnenor.ui.theme.rememberChatUiColors

/** Фоны чата: встроенные варианты, свой цвет фона или своё фото. Выбранный фон виден сразу в сетке. */
@Composable
fun WallpaperScreen(onBack: () -> Unit, onPremiumAction: () -> Unit = {}, model: WallpaperViewModel = hiltViewModel()) {
    // App chrome colours come from LocalAppColors. The separate chat palette below is used only to
    // build preset previews.
    val colors = LocalAppColors.current
    // The state is delegated from collectAsState, so every new uiState emission recomposes the
    // screen and recomputes all selection flags.
    val state by model.uiState.collectAsState()

    // The launcher must be registered on every composition even though it is launched only for
    // premium users. A cancelled pick yields a null uri, which is ignored, so only a real image
    // reaches setGlobalImage.
    val photoPicker = rememberLauncherForActivityResult(contract = ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) model.setGlobalImage(uri)
    }
    // These chat colours go to each preset's spec, so Solid and Gradient tiles preview with the
    // palette the chat screen itself uses.
    val chatColors = rememberChatUiColors()
    val context = LocalContext.current

    // A failed apply is shown once as a toast and then consumed.
    LaunchedEffect(state.errorMessageRes) {
        // The effect restarts only when errorMessageRes changes, and a null value ends it at once.
        // Clearing the error therefore reruns it harmlessly.
        val res = state.errorMessageRes ?: return@LaunchedEffect
        Toast.makeText(context, context.getString(res), Toast.LENGTH_SHORT).show()
        // Handing the error back means a later failure with the same resource id changes the key
        // again and gets its own toast.
        model.consumeError()
    }

    // The dialog stays up while premiumRequired is true. Dismiss clears the flag through the
    // model, while upgrade goes straight to the caller's onPremiumAction.
    if (state.premiumRequired) {
        PremiumUpsellDialog(
            featureKey = "wallpaper",
            reason = "custom_wallpaper",
            message = stringResource(R.string.wallpaper_premium_upsell_text),
            onDismiss = { model.consumePremiumRequired() },
            onUpgrade = onPremiumAction,
        )
    }

    // The top bar title is built from the current state, and the back icon calls onBack with no
    // model involvement.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { WallpaperTitle(colors, state) },
                navigationIcon = { BackNavigationIcon(onBack = onBack, color = colors.textPrimary) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.surface),
            )
        },
        containerColor = colors.scaffold,
    ) { inner ->
        val customSelected = !state.selectedColor.isNullOrBlank()
        // customSelected is true for any non-blank selectedColor. It turns off every preset
        // highlight, so with selectedColor "#263238" no preset tile is marked even if
        // selectedPresetId is set.
        Column(
            modifier = Modifier
                .padding(inner)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // One hint explains whether changes apply to the current chat only or to the global
            // background.
            Text(
                text = stringResource(if (state.isPerChat) R.string.wallpaper_per_chat_hint else R.string.wallpaper_global_hint),
                color = colors.textSecondary,
                fontSize = 13.sp,
            )
            // The reset link appears only in per-chat mode when that chat has its own override.
            // Tapping it calls clearOverride so the chat falls back to the global background.
            if (state.isPerChat && state.hasOverride) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.wallpaper_reset_global),
                    modifier = Modifier.clickable { model.clearOverride() }.padding(vertical = 6.dp),
                    color = colors.primary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            // Spacing sits between the header block and the preset grid.
            Spacer(Modifier.height(12.dp))

            // Встроенные варианты — 2 колонки
            ChatWallpaperPresets.ALL.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // chunked(2) splits the presets into pairs; five presets give rows of 2, 2 and
                    // 1, and the short row gets one filler Spacer from repeat(2 - 1). A tile is
                    // marked only when there is no custom colour and no image. The "default" tile
                    // matches a null or blank preset id, and any other tile needs an exact id
                    // match.
                    row.forEach { preset ->
                        Box(Modifier.weight(1f)) {
                            // Each tile sits in a weight(1f) box, so both columns share the row
                            // width equally and the tile's aspect ratio sets its height.
                            WallpaperSwatch(
                                preset = preset,
                                colors = chatColors,
                                accent = colors.accent,
                                cardBg = colors.cardBg,
                                textPrimary = colors.textPrimary,
                                selected = !customSelected && !state.hasImage && isPresetSelected(preset, state.selectedPresetId),
                                onClick = { model.selectPreset(preset.id) },
                            )
                        }
                    }
                    // нечётный остаток — пустая ячейка, чтобы не растягивать
                    repeat(2 - row.size) { Spacer(Modifier.weight(1f)) }
                }
                // This gap separates preset rows, which spacedBy on the Row does not cover.
                Spacer(Modifier.height(12.dp))
            }

            // Свой цвет фона чата — чипы с переносом по строкам.
            Spacer(Modifier.height(8.dp))
            // The colour section header adds a small lock icon for non-premium users.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(R.string.wallpaper_custom_color),
                    color = colors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The lock glyph and the note below both depend on isPremium alone. The chips
                // themselves are still drawn and still clickable.
                if (!state.isPremium) {
                    Spacer(Modifier.width(6.dp))
                    Icon(Icons.Default.Lock, contentDescription = "Premium", modifier = Modifier.size(15.dp), tint = colors.textSecondary)
                }
            }
            // The warning-coloured note repeats the premium hint under the header for users
            // without premium.
            if (!state.isPremium) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = stringResource(R.string.premium_available_note),
                    color = colors.warning,
                    fontSize = 12.sp,
                )
            }
            Spacer(Modifier.height(10.dp))
            // FlowRow wraps the 52 dp chips onto as many lines as the width needs, with 12 dp gaps
            // both ways.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The selected check compares the hex ignoring case, so a stored "#1a237e" still
                // marks the "#1A237E" chip. Every chip is passed locked = false, so none draws the
                // lock glyph.
                CUSTOM_WALLPAPER_COLORS.forEach { hex ->
                    ColorSwatch(
                        hex = hex,
                        borderColor = colors.accent,
                        locked = false,
                        selected = customSelected && state.selectedColor.equals(hex, ignoreCase = true),
                        onClick = { model.selectColor(hex) },
                    )
                }
            }

            // ── Своё фото — только для ОБЩЕГО фона. ──
            if (!state.isPerChat) {
                // The photo row is built only when isPerChat is false, matching the setGlobalImage
                // call in the picker callback.
                Spacer(Modifier.height(20.dp))
                // With premium, a tap opens the system picker limited to images. Without it,
                // requestImagePremium is called instead of the picker.
                PhotoWallpaperRow(
                    accent = colors.accent,
                    cardBg = colors.cardBg,
                    textPrimary = colors.textPrimary,
                    textSecondary = colors.textSecondary,
                    warning = colors.warning,
                    isPremium = state.isPremium,
                    hasImage = state.hasImage,
                    onClick = {
                        if (state.isPremium) photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        else model.requestImagePremium()
                    },
                )
            }

            // Bottom padding keeps the last row clear of the scroll end.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** Строка «своё фото»: заголовок, пометка Premium и кнопка выбора фото. */
@Composable
private fun PhotoWallpaperRow(
    accent: Color,
    cardBg: Color,
    textPrimary: Color,
    textSecondary: Color,
    warning: Color,
    isPremium: Boolean,
    hasImage: Boolean,
    onClick: () -> Unit,
) {
    // The header and premium note mirror the colour section so both gated sections look alike.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = stringResource(R.string.wallpaper_own_photo),
            color = textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        if (!isPremium) {
            Spacer(Modifier.width(6.dp))
            Icon(Icons.Default.Lock, contentDescription = "Premium", modifier = Modifier.size(15.dp), tint = textSecondary)
        }
    }
    // The note appears only without premium, and the button below is shown either way.
    if (!isPremium) {
        Spacer(Modifier.height(2.dp))
        Text(
            text = stringResource(R.string.premium_available_note),
            color = warning,
            fontSize = 12.sp,
        )
    }
    // The 56 dp button is clipped before its background, so the card colour follows the 14 dp
    // rounded corners.
    Spacer(Modifier.height(10.dp))
    // Кнопка выбора фото: без Premium — запрос апселла.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(cardBg)
            .then(
                if (hasImage) {
                    // The border marks that a photo is already set, in the same accent style as a
                    // selected tile.
                    Modifier.border(2.5.dp, accent, RoundedCornerShape(14.dp))
                } else {
                    // The empty Modifier leaves the chain unchanged when no image is set.
                    Modifier
                },
            )
            .clickable { onClick() }
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon tint and label both switch on hasImage, offering "replace" instead of
            // "pick" once a photo exists.
            Icon(Icons.Default.Image, contentDescription = null, modifier = Modifier.size(22.dp), tint = if (hasImage) accent else textSecondary)
            Spacer(Modifier.width(12.dp))
            Text(
                text = stringResource(if (hasImage) R.string.wallpaper_photo_set_replace else R.string.wallpaper_photo_pick),
                color = textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        // This check badge is aligned to the end of the outer Box, over the right edge of the
        // button.
        if (hasImage) {
            Box(
                modifier = Modifier.align(Alignment.CenterEnd).size(24.dp).clip(RoundedCornerShape(12.dp)).background(accent),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Default.Check, contentDescription = stringResource(R.string.action_selected), modifier = Modifier.size(16.dp), tint = Color.White) }
        }
    }
}

/**
 * Draws a 52 dp circular chip filled with the parsed colour. Selected chips get an accent ring and
 * a white check; the lock icon shows only when the chip is locked and not selected.
 */
@Composable
private fun ColorSwatch(
    hex: String,
    borderColor: Color,
    locked: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // parseSwatchHex strips "#" and reads the rest as hex, then ORs in full alpha. For example,
    // "#1A237E" becomes 0xFF1A237E, and any string that fails to parse falls back to 0xFF263238.
    // The result is remembered per hex string.
    val swatchColor = remember(hex) { parseSwatchHex(hex) }
    Box(
        modifier = Modifier
            .size(52.dp)
            .clip(CircleShape)
            .background(swatchColor)
            .then(
                if (selected) Modifier.border(2.5.dp, borderColor, CircleShape) else Modifier,
            )
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        // Selection wins over the lock state, so a selected chip always shows the check mark.
        if (selected) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = stringResource(R.string.action_selected),
                modifier = Modifier.size(22.dp),
                tint = Color.White,
            )
        } else if (locked) {
            Icon(
                imageVector = Icons.Default.Lock,
                contentDescription = "Premium",
                modifier = Modifier.size(18.dp),
                tint = Color.White.copy(alpha = 0.85f),
            )
        }
    }
}

/** Парсит `#RRGGBB` в Compose Color (для плашек-свотчей). Невалидное — мягкий фолбэк. */
private fun parseSwatchHex(hex: String): Color =
    runCatching { Color(hex.removePrefix("#").toLong(16).toInt() or 0xFF000000.toInt()) }
        .getOrDefault(Color(0xFF263238))

/** Соответствие пресета текущему общему фону (включая дефолт: ничего не задано). */
private fun isPresetSelected(preset: ChatWallpaperPreset, selectedPresetId: String?): Boolean = when (preset.id) {
    "default" -> selectedPresetId.isNullOrBlank()
    else -> preset.id == selectedPresetId
}

/** Плашка-пресет. Рисует реальный фон: солид / градиент / кадр из ресурсов. */
@Composable
private fun WallpaperSwatch(
    preset: ChatWallpaperPreset,
    colors: ChatUiColors,
    accent: Color,
    cardBg: Color,
    textPrimary: Color,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The spec is rebuilt only when the preset or the chat palette changes.
    val spec = remember(preset, colors) { preset.spec(colors) }
    // Solid specs paint their colour and Gradient specs paint their brush. Any other spec paints
    // cardBg as a base under the image drawn below.
    val backdrop: Modifier = when (spec) {
        is ChatWallpaperSpec.Solid -> Modifier.background(spec.color)
        is ChatWallpaperSpec.Gradient -> Modifier.background(spec.brush)
        else -> Modifier.background(cardBg) // подложка под кадр
    }
    // With aspectRatio 0.78, a 150 dp wide tile is about 192 dp tall. Clip comes before the
    // backdrop and border, so both follow the 16 dp corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.78f)
            .clip(RoundedCornerShape(16.dp))
            .then(backdrop)
            .then(if (selected) Modifier.border(2.5.dp, accent, RoundedCornerShape(16.dp)) else Modifier)
            .clickable { onClick() },
        contentAlignment = Alignment.TopStart,
    ) {
        // Кадр из res/drawable: прямой resId-painter.
        if (spec is ChatWallpaperSpec.Asset) {
            // Crop fills the whole tile and trims any overflow, so images of any shape keep the
            // tile's aspect ratio.
            Image(
                painter = painterResource(spec.resId),
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // The badge sits in the top-end corner with 8 dp inset, above any image, because it comes
        // after the Image in the Box.
        if (selected) {
            // Акцентная плашка с галкой — контрастный маркер поверх любого фона.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
                    .size(24.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(accent),
                contentAlignment = Alignment.Center,
            ) {
                // The check is white on the accent square, so its contrast does not depend on the
                // wallpaper behind it.
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = stringResource(R.string.action_selected),
                    modifier = Modifier.size(16.dp),
                    tint = Color.White,
                )
            }
        }
        // The title is drawn last, so it paints over the wallpaper at the bottom-start corner.
        Text(
            text = stringResource(preset.titleRes),
            modifier = Modifier.align(Alignment.BottomStart).padding(10.dp),
            color = textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Each entry must be #RRGGBB for parseSwatchHex, and model.selectColor receives the same string
 * that is compared against selectedColor.
 */
private val CUSTOM_WALLPAPER_COLORS = listOf(
    "#1A237E",
    "#0D47A1",
    "#004D40",
    "#1B3A2F",
    "#33691E",
    "#4A148C",
    "#311B92",
    "#880E4F",
    "#B71C1C",
    "#3E2723",
    "#263238",
    "#37474F",
    "#212121",
    "#4E342E",
    "#01579B",
)
