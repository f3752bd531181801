/*
 * Builds the settings hub as one scrolling Compose column, plus up to four dialogs that are drawn
 * after it and shown by local flags. A single list of search items feeds both the filter under the
 * search field and the fixed rows below. The fixed rows pick entries by index, so the order of
 * that list is part of the layout. The dashboard view model supplies the linked children and the
 * PIN change result, and the delete-account view model supplies progress and error flags. The
 * token manager backs both switches. The dialog flags are confirmLogout, deleteStep, pickChild and
 * pinTarget.
 */
package ru.selnenor.ui.main

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.BatterySaver
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Password
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import ru.selnenor.R
import ru.selnenor.chat.ui.util.localePopupProviders
import ru.selnenor.data.TokenManager
import ru.selnenor.data.model.Child
import ru.selnenor.ui.components.SelnenorTopAppBar
import ru.selnenor.ui.components.SettingsDivider
import ru.selnenor.ui.components.SettingsGroup
import ru.selnenor.ui.components.SettingsNavRow
import ru.selnenor.ui.components.SettingsSectionHeader
import ru.selnenor.ui.components.SettingsSwitchRow
import ru.selnenor.ui.dashboard.DashboardViewModel
import ru.selnenor.ui.dashboard.PinChangeResult
import ru.selnenor.ui.navigation.Screen
import ru.selnenor.ui.settings.DeleteAccountViewModel
import ru.selnenor.ui.theme.Dimens
import ru.selnenor.ui.theme.LocalAppColors
import ru.selnenor.ui.theme.SettingsBadge

/**
 * The settings tab: a search over every settings page, then the pages grouped as account, app,
 * delivery and parental control, the push diagnostics switch, the children-tab switch, the PIN
 * change of a linked child, log-out and account deletion. [onOpen] navigates to a route of
 * [Screen]; [tokenManager] holds the two switches (null hides them).
 */
@Composable
internal fun SettingsHubScreen(
    onOpen: (String) -> Unit,
    onLogout: () -> Unit,
    tokenManager: TokenManager?,
    showChildrenMenu: Boolean,
    dashboardViewModel: DashboardViewModel = hiltViewModel(),
    deleteAccountViewModel: DeleteAccountViewModel = hiltViewModel(),
) {
    val colors = LocalAppColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val dashboard by dashboardViewModel.uiState.collectAsState()
    val deleteState by deleteAccountViewModel.uiState.collectAsState()
    // The flow is remembered per tokenManager instance, so a new manager gives a fresh collection.
    // With no manager, a one-value flow of false stands in. The value reads false until the first
    // emission.
    val pushDiagnostics by remember(tokenManager) {
        tokenManager?.pushConnectionDiagnosticsEnabled ?: flowOf(false)
    }.collectAsState(initial = false)

    var query by remember { mutableStateOf("") }
    var confirmLogout by remember { mutableStateOf(false) }
    // 0 means no delete dialog, 1 the first warning, and 2 the final confirmation. The code moves
    // it only from 0 to 1, from 1 to 2, or back to 0.
    var deleteStep by remember { mutableStateOf(0) }
    // pickChild opens the chooser of admin children. pinTarget holds the child whose PIN dialog is
    // open, and null keeps that dialog closed.
    var pickChild by remember { mutableStateOf(false) }
    val pinTarget: MutableState<Child?> = remember { mutableStateOf(null) }

    val hubTitle = stringResource(R.string.settings_title)
    // Rebuilt on every recomposition. The sections below read entries by position: 0 is profile, 1
    // to 8 are the app pages, 9 and 10 are reliability, and 11 and 12 are parental. Inserting or
    // reordering entries therefore shifts hub rows as well as search results. The map gives every
    // entry the hub title as breadcrumb, which only the search results show.
    val searchItems = listOf(
        searchItem(stringResource(R.string.settings_hub_profile_title), "", Icons.Default.Person, SettingsBadge.Profile) { onOpen(Screen.Profile.route) },
        searchItem(stringResource(R.string.settings_hub_chats_title), stringResource(R.string.settings_hub_chats_subtitle), Icons.AutoMirrored.Filled.Chat, SettingsBadge.Chats) { onOpen(Screen.SettingsChats.route) },
        searchItem(stringResource(R.string.settings_hub_folders_title), stringResource(R.string.settings_hub_folders_subtitle), Icons.Default.Folder, SettingsBadge.Folders) { onOpen(Screen.SettingsFolders.route) },
        searchItem(stringResource(R.string.settings_hub_notifications_title), stringResource(R.string.settings_hub_notifications_subtitle), Icons.Default.Notifications, SettingsBadge.Notifications) { onOpen(Screen.SettingsNotifications.route) },
        searchItem(stringResource(R.string.settings_hub_privacy_title), stringResource(R.string.settings_hub_privacy_subtitle), Icons.Default.Lock, SettingsBadge.Privacy) { onOpen(Screen.Privacy.route) },
        searchItem(stringResource(R.string.settings_hub_devices_title), stringResource(R.string.settings_hub_devices_subtitle), Icons.Default.Devices, SettingsBadge.Devices) { onOpen(Screen.SettingsDevices.route) },
        searchItem(stringResource(R.string.settings_hub_data_title), stringResource(R.string.settings_hub_data_subtitle), Icons.Default.Storage, SettingsBadge.Data) { onOpen(Screen.SettingsData.route) },
        searchItem(stringResource(R.string.settings_hub_power_title), stringResource(R.string.settings_hub_power_subtitle), Icons.Default.BatterySaver, SettingsBadge.Power) { onOpen(Screen.SettingsPower.route) },
        searchItem(stringResource(R.string.settings_hub_language_title), "", Icons.Default.Language, SettingsBadge.Language) { onOpen(Screen.SettingsLanguage.route) },
        searchItem(stringResource(R.string.settings_search_notif_permissions), stringResource(R.string.perm_wizard_title), Icons.Default.Security, SettingsBadge.Notifications) { onOpen(Screen.PermissionSetup.route) },
        searchItem(stringResource(R.string.notif_settings_transport_title), stringResource(R.string.settings_reliability_title), Icons.Default.Sync, SettingsBadge.Notifications) { onOpen(Screen.SettingsPushTransport.route) },
        searchItem(stringResource(R.string.dashboard_link_device), stringResource(R.string.settings_parental_section), Icons.Default.Link, SettingsBadge.Parental) { onOpen(Screen.LinkCode.route) },
        searchItem(stringResource(R.string.guardian_approvals_title), stringResource(R.string.settings_parental_section), Icons.Default.CheckCircle, SettingsBadge.Parental) { onOpen(Screen.GuardianApprovals.route) },
    ).map { it.copy(breadcrumb = hubTitle) }

    // Everything in this column scrolls together, including the search field and top bar. The
    // search branch below returns out of this lambda early.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState()),
    ) {
        SelnenorTopAppBar(title = hubTitle)
        // The query is kept untrimmed so the field echoes exactly what was typed.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = Dimens.screenPadH),
            singleLine = true,
            placeholder = { Text(stringResource(R.string.settings_search_placeholder), color = colors.textHint) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = colors.textHint) },
            trailingIcon = {
                if (query.isNotEmpty()) {
                    // Clearing the query brings back the full hub on the next recomposition.
                    IconButton(onClick = { query = "" }) {
                        Icon(Icons.Default.Clear, contentDescription = stringResource(R.string.action_clear), tint = colors.textHint)
                    }
                }
            },
            shape = RoundedCornerShape(Dimens.cornerMedium),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = colors.textPrimary,
                unfocusedTextColor = colors.textPrimary,
                focusedBorderColor = colors.primary,
                unfocusedBorderColor = colors.outline,
                focusedContainerColor = colors.cardBg,
                unfocusedContainerColor = colors.cardBg,
            ),
        )

        // A whitespace-only query counts as empty and keeps the normal hub. Otherwise the trimmed
        // text is matched case-insensitively against the title or keywords. For example, "  Data "
        // becomes "Data" and matches any entry whose title or subtitle contains "data". Entries
        // with empty keywords can match only by title.
        if (query.isNotBlank()) {
            val needle = query.trim()
            val found = searchItems.filter {
                it.title.contains(needle, ignoreCase = true) || it.keywords.contains(needle, ignoreCase = true)
            }
            Spacer(Modifier.height(Dimens.space12))
            // No match shows a single message instead of an empty group.
            if (found.isEmpty()) {
                Text(
                    stringResource(R.string.settings_search_no_results),
                    modifier = Modifier.padding(Dimens.screenPadH),
                    color = colors.textSecondary,
                    fontSize = 14.sp,
                )
            } else {
                // A divider goes before every row except the first, so the group never starts or
                // ends with one.
                SettingsGroup {
                    found.forEachIndexed { index, item ->
                        if (index > 0) SettingsDivider()
                        // In results the breadcrumb, not the keywords, is the subtitle, so each
                        // hit shows the hub title under it.
                        SettingsNavRow(
                            title = item.title,
                            subtitle = item.breadcrumb,
                            icon = item.icon,
                            badgeColor = item.badgeColor,
                            onClick = item.onOpen,
                        )
                    }
                }
            }
            // Ends the column here, so the sections and the log-out and delete rows are not
            // composed while a search is shown. The dialogs below still compose, because they sit
            // outside the column.
            return@Column
        }

        // Account and app pages: the first nine search items, in their order.
        SettingsSectionHeader(stringResource(R.string.settings_account_section))
        // Profile gets no subtitle, since HubRow defaults it to null.
        SettingsGroup { HubRow(searchItems[0]) }
        Spacer(Modifier.height(Dimens.space16))
        SettingsGroup {
            (1..8).forEach { index ->
                if (index > 1) SettingsDivider()
                // Keywords double as the subtitle. ifBlank turns the empty keywords of the
                // language entry into null, so that row has no second line.
                HubRow(searchItems[index], subtitle = searchItems[index].keywords.ifBlank { null })
            }
        }

        // Permission setup (9) and push transport (10), followed by the diagnostics switch when a
        // token manager exists.
        SettingsSectionHeader(stringResource(R.string.settings_reliability_title))
        SettingsGroup {
            HubRow(searchItems[9])
            SettingsDivider()
            HubRow(searchItems[10])
            if (tokenManager != null) {
                SettingsDivider()
                // checked comes from the collected flow, not local state. The switch therefore
                // flips only after the token manager emits the new value. The toggle launches in
                // the composition scope, constructs PushDiagnosticsToggler and invokes it with the
                // launched coroutine's scope.
                SettingsSwitchRow(
                    title = stringResource(R.string.settings_push_diag_title),
                    subtitle = stringResource(if (pushDiagnostics) R.string.settings_push_diag_on else R.string.settings_push_diag_off),
                    checked = pushDiagnostics,
                    icon = Icons.Default.BugReport,
                    onCheckedChange = { enabled -> scope.launch { PushDiagnosticsToggler(tokenManager, enabled)(this) } },
                )
            }
        }

        SettingsSectionHeader(stringResource(R.string.settings_parental_section))
        SettingsGroup {
            if (tokenManager != null) {
                // checked follows the showChildrenMenu parameter, so the switch changes only when
                // the caller passes the new value after setShowChildrenMenu stores it.
                SettingsSwitchRow(
                    title = stringResource(R.string.settings_parental_children_menu_title),
                    subtitle = stringResource(
                        if (showChildrenMenu) R.string.settings_parental_children_menu_on else R.string.settings_parental_children_menu_off,
                    ),
                    checked = showChildrenMenu,
                    icon = Icons.Default.ChildCare,
                    badgeColor = SettingsBadge.Parental,
                    onCheckedChange = { enabled -> scope.launch { tokenManager.setShowChildrenMenu(enabled) } },
                )
                // The divider belongs to the switch, so the group does not open with a divider
                // when the switch is hidden.
                SettingsDivider()
            }
            // Link device (11) and guardian approvals (12).
            HubRow(searchItems[11])
            SettingsDivider()
            HubRow(searchItems[12])
            SettingsDivider()
            // Read here because stringResource is composable and cannot be called inside the
            // onClick lambda that shows the toasts.
            val noDevicesText = stringResource(R.string.settings_parental_no_devices)
            val noAdminText = stringResource(R.string.settings_parental_no_admin)
            // The subtitle counts all linked children, admin or not, through a plural resource
            // that gets the count both as quantity and as format argument. For example, three
            // children pick the plural form for 3 and print 3. No children gives no subtitle.
            SettingsNavRow(
                title = stringResource(R.string.settings_parental_change_pin_title),
                subtitle = if (dashboard.children.isEmpty()) null else context.resources.getQuantityString(
                    R.plurals.settings_parental_devices_count,
                    dashboard.children.size,
                    dashboard.children.size,
                ),
                icon = Icons.Default.Password,
                badgeColor = SettingsBadge.Parental,
                onClick = {
                    val admin = dashboard.children.filter { it.guardian_role == "admin" }
                    when {
                        // Checked first, so an empty list gets the no-devices toast rather than
                        // the no-admin one.
                        dashboard.children.isEmpty() -> Toast.makeText(context, noDevicesText, Toast.LENGTH_SHORT).show()
                        // Children exist, but none has guardian_role equal to "admin".
                        admin.isEmpty() -> Toast.makeText(context, noAdminText, Toast.LENGTH_SHORT).show()
                        // Exactly one admin child skips the chooser. For example, with children A
                        // (admin) and B (another role), the PIN dialog opens for A directly. Two
                        // or more admin children open the chooser.
                        admin.size == 1 -> pinTarget.value = admin.first()
                        else -> pickChild = true
                    }
                },
            )
        }

        Spacer(Modifier.height(Dimens.space16))
        SettingsGroup {
            // Only raises the confirmation flag; onLogout runs from the dialog.
            SettingsNavRow(
                title = stringResource(R.string.profile_logout_button),
                icon = Icons.AutoMirrored.Filled.Logout,
                titleColor = colors.error,
                showChevron = false,
                onClick = { confirmLogout = true },
            )
            SettingsDivider()
            // Opens the first of the two delete dialogs.
            SettingsNavRow(
                title = stringResource(R.string.settings_delete_account_title),
                icon = Icons.Default.DeleteForever,
                titleColor = colors.error,
                showChevron = false,
                onClick = { deleteStep = 1 },
            )
        }
        Spacer(Modifier.height(Dimens.space32))
    }

    // Dismissing, cancelling and confirming all clear the flag. Confirm clears it before calling
    // onLogout.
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

    // One AlertDialog serves both delete steps. finalStep switches the title, message and confirm
    // label, and what the confirm button does.
    if (deleteStep > 0) {
        val finalStep = deleteStep == 2
        AlertDialog(
            onDismissRequest = {
                if (!deleteState.inProgress) {
                    deleteStep = 0
                    deleteAccountViewModel.consumeError()
                }
            },
            containerColor = colors.dialogBg,
            title = {
                Text(
                    stringResource(if (finalStep) R.string.settings_delete_account_confirm_title else R.string.settings_delete_account_title),
                    color = colors.textPrimary,
                )
            },
            text = {
                Column {
                    Text(
                        stringResource(if (finalStep) R.string.settings_delete_account_confirm_message else R.string.settings_delete_account_message),
                        color = colors.textSecondary,
                    )
                    // The failure line is added under the message of whichever step is showing.
                    if (deleteState.error) {
                        Spacer(Modifier.height(Dimens.space8))
                        Text(stringResource(R.string.settings_delete_account_failed), color = colors.error, fontSize = 13.sp)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !deleteState.inProgress,
                    onClick = { if (finalStep) deleteAccountViewModel.deleteAccount() else deleteStep = 2 },
                ) {
                    // A spinner replaces the label while the request runs. The button is also
                    // disabled then, so deleteAccount cannot be sent twice from this dialog. On
                    // step 1 the button only advances to step 2.
                    if (deleteState.inProgress) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = colors.error, strokeWidth = 2.dp)
                    } else {
                        Text(
                            stringResource(if (finalStep) R.string.settings_delete_account_forever else R.string.settings_delete_account_continue),
                            color = colors.error,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            },
            dismissButton = {
                TextButton(
                    enabled = !deleteState.inProgress,
                    onClick = {
                        deleteStep = 0
                        deleteAccountViewModel.consumeError()
                    },
                ) { Text(stringResource(R.string.action_cancel), color = colors.primary) }
            },
        )
    }

    // The admin list is recomputed from the current dashboard state, using the same "admin" filter
    // as the PIN row. Each entry shows the name, or the email when the name is blank.
    if (pickChild) {
        AlertDialog(
            onDismissRequest = { pickChild = false },
            containerColor = colors.dialogBg,
            title = { Text(stringResource(R.string.settings_pin_picker_title), color = colors.textPrimary) },
            text = {
                Column {
                    dashboard.children.filter { it.guardian_role == "admin" }.forEach { child ->
                        Text(
                            text = child.name.ifBlank { child.email },
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Closing the chooser and setting the target in the same click
                                    // swaps one dialog for the PIN dialog in the next
                                    // recomposition.
                                    pickChild = false
                                    pinTarget.value = child
                                }
                                .padding(vertical = Dimens.space12),
                            color = colors.textPrimary,
                            fontSize = 16.sp,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { pickChild = false }) { Text(stringResource(R.string.action_cancel), color = colors.primary) }
            },
        )
    }

    // The PIN dialog stays open while a target is set, whether it came straight from the PIN row
    // or from the chooser.
    val child = pinTarget.value
    if (child != null) {
        // The PIN fields and the mismatch flag are keyed on the child id, so choosing another
        // child starts them empty. The focus requester is kept across children.
        val pin = remember(child.id) { mutableStateOf("") }
        val confirmPin = remember(child.id) { mutableStateOf("") }
        val pinMismatch = remember(child.id) { mutableStateOf(false) }
        val confirmFocus = remember { FocusRequester() }
        // Loading blocks dismissal and cancel and disables submit. Success swaps the title and
        // leaves only a Done button.
        val result = dashboard.pinChangeResult
        val isLoading = result is PinChangeResult.Loading
        val isSuccess = result is PinChangeResult.Success
        // Clears both the target and the view model's result, so the next opening does not start
        // in a stale Success or Loading state.
        val close = {
            pinTarget.value = null
            dashboardViewModel.clearPinChangeResult()
        }
        // Back and outside taps close the dialog only when no change is loading.
        AlertDialog(
            onDismissRequest = { if (!isLoading) close() },
            containerColor = colors.dialogBg,
            title = {
                Text(
                    stringResource(if (isSuccess) R.string.settings_pin_changed_title else R.string.settings_parental_change_pin_title),
                    color = colors.textPrimary,
                )
            },
            text = {
                SettingsPinChangeDialogContent(
                    localeProviders = localePopupProviders(),
                    isSuccess = isSuccess,
                    childName = child.name.ifBlank { child.email },
                    colors = colors,
                    isLoading = isLoading,
                    confirmFocusRequester = confirmFocus,
                    pinChangeResult = result,
                    pin = pin,
                    pinMismatch = pinMismatch,
                    confirmPin = confirmPin,
                )
            },
            confirmButton = {
                if (isSuccess) {
                    // After success, Done is the only way out, apart from dismissing the dialog.
                    TextButton(onClick = close) { Text(stringResource(R.string.action_done), color = colors.primary) }
                } else {
                    // Submit is allowed only when both fields hold exactly 4 characters and
                    // nothing is loading. For example, "123" and "1234" keep it disabled. The new
                    // PIN goes to changePinForChild together with the target child's id.
                    PinChangeSubmitButton(
                        isSuccess = false,
                        onConfirm = { newPin -> dashboardViewModel.changePinForChild(child.id, newPin) },
                        canSubmit = pin.value.length == 4 && confirmPin.value.length == 4 && !isLoading,
                        colors = colors,
                        pin = pin,
                        confirmPin = confirmPin,
                        pinMismatch = pinMismatch,
                        isLoading = isLoading,
                    )
                }
            },
            dismissButton = {
                if (!isSuccess) {
                    // Cancel is hidden after success and disabled while loading.
                    TextButton(enabled = !isLoading, onClick = close) { Text(stringResource(R.string.action_cancel), color = colors.primary) }
                }
            },
        )
    }
}

/** A search entry for one hub page; [keywords] doubles as the row subtitle. */
private fun searchItem(
    title: String,
    keywords: String,
    icon: ImageVector,
    badgeColor: androidx.compose.ui.graphics.Color,
    onOpen: () -> Unit,
) = SettingsSearchItem(title = title, keywords = keywords, breadcrumb = null, icon = icon, badgeColor = badgeColor, onOpen = onOpen)

/**
 * Maps a search entry onto a nav row with an explicit subtitle that defaults to null, so hub rows
 * never show the breadcrumb.
 */
@Composable
private fun HubRow(item: SettingsSearchItem, subtitle: String? = null) {
    SettingsNavRow(
        title = item.title,
        subtitle = subtitle,
        icon = item.icon,
        badgeColor = item.badgeColor,
        onClick = item.onOpen,
    )
}
