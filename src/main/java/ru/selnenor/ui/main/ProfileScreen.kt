/*
 * Renders the signed-in user's profile from the view model's uiState. Every edit, switch and
 * avatar action goes straight to a view-model handler, and the screen shows whatever state comes
 * back. The only local state is whether the log-out confirmation is open. The photo picker's
 * result feeds uploadAvatarPhoto, and a lifecycle observer asks for a refresh on every resume.
 * Both dialogs are declared after the scrolling column, so they sit above it. ProfileField wraps
 * each text input and turns an error resource or a plain hint into its supporting line.
 */
package ru.selnenor.ui.main

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import ru.selnenor.R
import ru.selnenor.chat.ui.components.RoomAvatar
import ru.selnenor.ui.components.SelnenorTopAppBar
import ru.selnenor.ui.components.SettingsDivider
import ru.selnenor.ui.components.SettingsGroup
import ru.selnenor.ui.components.SettingsNavRow
import ru.selnenor.ui.components.SettingsSectionHeader
import ru.selnenor.ui.components.SettingsSwitchRow
import ru.selnenor.ui.premium.PremiumUpsellDialog
import ru.selnenor.ui.profile.ProfileViewModel
import ru.selnenor.ui.theme.Dimens
import ru.selnenor.ui.theme.LocalAppColors
import ru.selnenor.ui.theme.SettingsBadge

/** Emoji avatars offered when there is no photo. */
private val AVATAR_EMOJIS = listOf("👤", "😀", "😎", "🦊", "🐱", "🐼", "🌟", "🚀")

/**
 * The user's own profile: photo or emoji avatar, display name, first and last name, @username
 * (with its availability check), phone and birth date with their visibility, and "about". Edits
 * stay local until "save"; the view model validates and sends them. Below the form are the links
 * to Premium, privacy, emoji status, wallpaper, app icon and settings, and log-out (confirmed
 * first). The profile is re-read from the server whenever the screen resumes.
 */
@Composable
fun ProfileScreen(
    onLogout: () -> Unit,
    viewModel: ProfileViewModel,
    onOpenPremium: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenEmojiStatus: () -> Unit,
    onOpenWallpaper: () -> Unit,
    onOpenAppIcon: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val colors = LocalAppColors.current
    val state by viewModel.uiState.collectAsState()
    // Plain remember, not rememberSaveable, so an open confirmation is lost when the activity is
    // recreated.
    var confirmLogout by remember { mutableStateOf(false) }
    // The picker returns null when the user backs out without choosing, and nothing is uploaded in
    // that case.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) viewModel.uploadAvatarPhoto(uri)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner: if the owner changes, the old observer is removed and a new
    // one is added. A fresh observer is replayed the events up to the owner's current state, so an
    // already resumed screen also calls onScreenResumed right away.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.onScreenResumed()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Without this removal the lifecycle would keep the observer and go on calling the view
        // model after the screen has left composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState()),
    ) {
        SelnenorTopAppBar(title = stringResource(R.string.settings_hub_profile_title))
        // The spinner replaces the page only while loading with no email yet. A refresh on resume,
        // once the email is filled, keeps the form on screen. return@Column skips only the rest of
        // the column; the dialogs below are still evaluated.
        if (state.isLoading && state.email.isEmpty()) {
            Box(Modifier.fillMaxWidth().padding(top = 48.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = colors.primary)
            }
            return@Column
        }

        // ── Avatar and name ──
        Column(Modifier.fillMaxWidth().padding(Dimens.space16), horizontalAlignment = Alignment.CenterHorizontally) {
            // Fallback chain: displayName "" and name "Ann" give "Ann"; both blank give the email.
            val shownName = state.displayName.ifBlank { state.name.ifBlank { state.email } }
            Box(contentAlignment = Alignment.Center) {
                // A photo URL always wins. The emoji glyph is drawn only when there is no URL and
                // avatarIcon is set. With neither, RoomAvatar gets a null URL and shownName as its
                // fallback title.
                if (state.avatarUrl.isNotBlank() || state.avatarIcon.isBlank()) {
                    RoomAvatar(
                        fallbackTitle = shownName,
                        avatarUrl = state.avatarUrl.ifBlank { null },
                        isGroup = false,
                        size = Dimens.avatarProfileHero,
                        color1 = colors.gradientStart,
                        color2 = colors.gradientEnd,
                    )
                } else {
                    Box(
                        Modifier.size(Dimens.avatarProfileHero).background(colors.surfaceVariant, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) { Text(state.avatarIcon, fontSize = 44.sp) }
                }
                // Drawn in the same centred Box, so the progress ring overlays the avatar while an
                // upload runs.
                if (state.isAvatarUploading) CircularProgressIndicator(color = colors.primary)
            }
            Spacer(Modifier.height(Dimens.space8))
            // Blank parts are dropped before joining, so there is never a stray space: "Ann" with
            // no status gives "Ann", and "Ann" with "🌟" gives "Ann 🌟".
            Text(
                listOf(shownName, state.emojiStatus).filter { it.isNotBlank() }.joinToString(" "),
                color = colors.textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            if (state.username.isNotBlank()) Text("@${state.username}", color = colors.textSecondary, fontSize = 14.sp)
            if (state.email.isNotBlank()) Text(state.email, color = colors.textHint, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(Dimens.space8)) {
                // Disabled during an upload so a second pick cannot start while the first is in
                // flight.
                TextButton(
                    enabled = !state.isAvatarUploading,
                    onClick = { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                ) { Text(stringResource(R.string.profile_avatar_pick_photo), color = colors.primary) }
                // Delete is offered only when a photo exists, and it is disabled during an upload
                // for the same reason as the pick button.
                if (state.avatarUrl.isNotBlank()) {
                    TextButton(enabled = !state.isAvatarUploading, onClick = { viewModel.deleteAvatarPhoto() }) {
                        Text(stringResource(R.string.profile_avatar_delete_photo), color = colors.error)
                    }
                }
            }
            // The emoji choices appear only without a photo, because a photo URL would hide any
            // chosen emoji (see the avatar branch above).
            if (state.avatarUrl.isBlank()) {
                Row(horizontalArrangement = Arrangement.spacedBy(Dimens.space4)) {
                    AVATAR_EMOJIS.forEach { emoji ->
                        TextButton(onClick = { viewModel.onAvatarSelected(emoji) }) {
                            // The emoji that matches avatarIcon is drawn larger (26 sp against 20
                            // sp) to mark the current choice.
                            Text(emoji, fontSize = if (emoji == state.avatarIcon) 26.sp else 20.sp)
                        }
                    }
                }
            }
        }

        // ── Form ──
        Column(Modifier.padding(horizontal = Dimens.screenPadH), verticalArrangement = Arrangement.spacedBy(Dimens.space8)) {
            // Each field shows only the value stored in state. If a handler does not write the new
            // text back into uiState, the typing will not appear.
            ProfileField(state.displayName, viewModel::onDisplayNameChanged, stringResource(R.string.profile_your_name), state.displayNameError)
            ProfileField(state.name, viewModel::onNameChanged, stringResource(R.string.profile_first_name), state.nameError)
            ProfileField(state.lastName, viewModel::onLastNameChanged, stringResource(R.string.profile_last_name), state.lastNameError)
            ProfileField(
                value = state.usernameInput,
                onChange = viewModel::onUsernameChanged,
                label = stringResource(R.string.profile_username_label),
                errorRes = state.usernameError,
                supporting = when {
                    // The checks run in order. A running check shows "…". "Available" appears only
                    // when the input differs from the saved username, so the user's own name is
                    // not announced as available. Next comes the premium note for non-premium
                    // users, and otherwise the generic hint. A usernameError overrides all of
                    // these inside ProfileField.
                    state.isCheckingUsername -> "…"
                    state.isUsernameAvailable == true && state.usernameInput != state.username ->
                        stringResource(R.string.profile_username_available)
                    state.isUsernamePremiumReserved && !state.isPremium -> stringResource(R.string.profile_username_premium_note)
                    else -> stringResource(R.string.profile_username_hint)
                },
            )
            // The phone keyboard type only changes the on-screen keyboard; it does not restrict
            // what can be typed.
            ProfileField(state.phone, viewModel::onPhoneChanged, stringResource(R.string.profile_phone_row_subtitle), state.phoneError, KeyboardType.Phone)
            // The number keyboard type applies here too, and the format hint sits below the field
            // until a birthDateError replaces it.
            ProfileField(
                value = state.birthDate,
                onChange = viewModel::onBirthDateChanged,
                label = stringResource(R.string.profile_birthday_label),
                errorRes = state.birthDateError,
                keyboardType = KeyboardType.Number,
                supporting = stringResource(R.string.profile_date_format_hint),
            )
            ProfileField(state.about, viewModel::onAboutChanged, stringResource(R.string.profile_about), state.aboutError)
        }
        Spacer(Modifier.height(Dimens.space8))
        // The switches call the view model as soon as they are toggled; they are not held back
        // like the text fields.
        SettingsGroup {
            SettingsSwitchRow(
                title = stringResource(R.string.profile_show_phone),
                checked = state.phoneVisible,
                onCheckedChange = viewModel::onPhoneVisibilityChanged,
            )
            SettingsDivider()
            SettingsSwitchRow(
                title = stringResource(R.string.profile_show_birthday),
                subtitle = stringResource(
                    if (state.birthDateVisible) R.string.profile_birthday_visible_note else R.string.profile_birthday_hidden_note,
                ),
                checked = state.birthDateVisible,
                onCheckedChange = viewModel::onBirthDateVisibilityChanged,
            )
        }
        Column(Modifier.padding(Dimens.screenPadH)) {
            state.errorRes?.let { res -> Text(stringResource(res), color = colors.error, fontSize = 13.sp) }
            // The saved message shows only while nothing has changed since the save, so any new
            // edit hides it.
            if (state.saveSuccess && !state.isDirty) {
                Text(stringResource(R.string.profile_saved), color = colors.success, fontSize = 13.sp)
            }
            Spacer(Modifier.height(Dimens.space8))
            // Enabled only when there are unsaved edits and no save is running, which stops a
            // second submit until the first finishes.
            Button(
                onClick = { viewModel.saveProfile() },
                enabled = state.isDirty && !state.isSaving,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colors.primary, contentColor = colors.textOnAccent),
            ) {
                if (state.isSaving) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = colors.textOnAccent, strokeWidth = 2.dp)
                } else {
                    Text(stringResource(R.string.action_save), fontWeight = FontWeight.SemiBold)
                }
            }
        }

        // ── Links ──
        SettingsSectionHeader(stringResource(R.string.profile_section_account))
        SettingsGroup {
            SettingsNavRow(stringResource(R.string.screen_premium_title), onOpenPremium, Icons.Default.Star, SettingsBadge.Power, stringResource(R.string.profile_premium_cta_subtitle))
            SettingsDivider()
            SettingsNavRow(stringResource(R.string.settings_hub_privacy_title), onOpenPrivacy, Icons.Default.Lock, SettingsBadge.Privacy, stringResource(R.string.profile_privacy_cta_subtitle))
            SettingsDivider()
            SettingsNavRow(stringResource(R.string.screen_emoji_status_title), onOpenEmojiStatus, Icons.Default.EmojiEmotions, SettingsBadge.Profile, stringResource(R.string.profile_emoji_cta_subtitle))
            SettingsDivider()
            SettingsNavRow(stringResource(R.string.settings_chats_wallpaper_title), onOpenWallpaper, Icons.Default.Wallpaper, SettingsBadge.Chats)
            SettingsDivider()
            SettingsNavRow(stringResource(R.string.settings_chats_appicon_title), onOpenAppIcon, Icons.Default.Palette, SettingsBadge.Language)
            SettingsDivider()
            SettingsNavRow(stringResource(R.string.settings_title), onOpenSettings, Icons.Default.Settings, SettingsBadge.Devices)
        }
        Spacer(Modifier.height(Dimens.space16))
        SettingsGroup {
            // Tapping only opens the confirmation; onLogout runs from the dialog's confirm button.
            SettingsNavRow(
                title = stringResource(R.string.profile_logout_button),
                onClick = { confirmLogout = true },
                icon = Icons.AutoMirrored.Filled.Logout,
                titleColor = colors.error,
                showChevron = false,
            )
        }
        Spacer(Modifier.height(Dimens.space32))
    }

    // Confirm clears the flag before calling onLogout, so the dialog is already closed if onLogout
    // takes the user off this screen.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            containerColor = colors.dialogBg,
            title = { Text(stringResource(R.string.profile_logout_title), color = colors.textPrimary) },
            text = { Text(stringResource(R.string.profile_logout_message), color = colors.textSecondary) },
            confirmButton = {
                TextButton(onClick = {
                    confirmLogout = false
                    onLogout()
                }) { Text(stringResource(R.string.profile_logout_confirm), color = colors.error) }
            },
            dismissButton = {
                TextButton(onClick = { confirmLogout = false }) { Text(stringResource(R.string.action_cancel), color = colors.primary) }
            },
        )
    }
    // The dialog stays up while the view model's flag is set, and dismissing it calls
    // consumeUsernameUpsell to clear that flag.
    if (state.isUsernamePremiumReservedUpsell) {
        PremiumUpsellDialog(
            featureKey = "profile",
            reason = "username_reserved",
            message = stringResource(R.string.profile_username_upsell_text),
            onDismiss = viewModel::consumeUsernameUpsell,
            onUpgrade = onOpenPremium,
        )
    }
}

/** One outlined form field with its error (a string resource) or, without one, [supporting]. */
@Composable
private fun ProfileField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    errorRes: Int?,
    keyboardType: KeyboardType = KeyboardType.Text,
    supporting: String? = null,
) {
    val colors = LocalAppColors.current
    // isError follows errorRes alone, so the red outline and the error text always appear
    // together.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        isError = errorRes != null,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(Dimens.cornerMedium),
        supportingText = when {
            // The outer braces are the when branch and the inner ones the composable slot. An
            // error takes precedence over the supporting hint, and with neither the slot is null
            // and nothing is reserved below the field.
            errorRes != null -> { { Text(stringResource(errorRes), color = colors.error) } }
            supporting != null -> { { Text(supporting, color = colors.textHint) } }
            else -> null
        },
    )
}
