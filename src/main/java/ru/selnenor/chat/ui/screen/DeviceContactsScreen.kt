/*
 * Builds the contacts screen and wires the platform into it: the contacts permission request, a
 * permission check on opening, and SMS invites with a share-sheet fallback. The caller owns the
 * state. It passes in uiState, the already filtered phone contacts and the app contacts, and it
 * receives permission results and search text through callbacks. The list is one LazyColumn with
 * keyed items: optional tab content, the app section, then an invite section whose body is chosen
 * from permission, loading and emptiness. ContactRow draws both kinds of contact, and whether it
 * gets a click handler or an invite button is what tells them apart.
 */
package ru.selnenor.chat.ui.screen

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import ru.selnenor.chat.core.viewmodel.DeviceContact
import ru.selnenor.chat.core.viewmodel.DeviceContactsUiState
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.DeviceContactsColors

/**
 * Contacts tab: people already in the app first (a tap opens or starts the chat), then the phone's
 * contacts to invite. Reading the phone book needs the contacts permission; without it the screen
 * explains why and asks, and the answer goes to [onPermissionResult]. An invite sends
 * [inviteShareText] by SMS to the contact's number. [appContactsTabContent] is drawn above the
 * app section when given. The top bar's call button opens the recent calls ([onRecentCalls]).
 */
@Composable
fun DeviceContactsScreen(
    uiState: DeviceContactsUiState,
    filteredContacts: List<DeviceContact>,
    colors: DeviceContactsColors,
    inviteShareText: String,
    onPermissionResult: (Boolean) -> Unit,
    onSearchChanged: (String) -> Unit,
    onBack: () -> Unit,
    onRecentCalls: () -> Unit,
    appContacts: List<AppContactEntry>,
    onAppContactClick: (AppContactEntry) -> Unit,
    appContactsTabContent: (@Composable () -> Unit)?,
) {
    // The context is used both to check the permission and to start the SMS or share activities.
    val context = LocalContext.current
    // The launcher has to be remembered during composition; pressing the grant button launches it,
    // and its result goes straight to the caller.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        onPermissionResult(granted)
    }
    // A permission granted earlier (or in the system settings) is picked up on opening.
    LaunchedEffect(Unit) {
        // The check runs once each time the screen enters composition, because the effect is keyed
        // on Unit.
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED
        // The caller is told only when the real permission differs from uiState, so opening with a
        // matching state causes no callback.
        if (granted != uiState.permissionGranted) onPermissionResult(granted)
    }
    // The phone number is URI-encoded into an smsto address, e.g. "+7 900" becomes "%2B7%20900",
    // and the invite text goes in the sms_body extra.
    val invite: (DeviceContact) -> Unit = { contact ->
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(contact.phone)))
            .putExtra("sms_body", inviteShareText)
        // Without an SMS app the text goes through the share sheet instead.
        runCatching { context.startActivity(intent) }.onFailure {
            // The fallback is plain text with no recipient, so the user picks both the app and the
            // contact.
            val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, inviteShareText)
            runCatching {
                // The chooser launch is wrapped as well, so if no app can share either, the invite
                // quietly does nothing.
                context.startActivity(Intent.createChooser(share, context.getString(R.string.chat_contacts_invite_friends)))
            }
        }
    }
    // statusBarsPadding keeps the header below the status bar while the background colour still
    // fills behind it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .statusBarsPadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.headerBg)
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.chat_action_back), tint = colors.textPrimary)
            }
            Text(
                text = stringResource(R.string.chat_contacts_title),
                color = colors.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The weighted spacer pushes the recent-calls button to the far end of the top bar.
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onRecentCalls) {
                Icon(Icons.Default.Call, contentDescription = stringResource(R.string.chat_contacts_recent_calls), tint = colors.textPrimary)
            }
        }
        // The field shows uiState.searchQuery and only reports edits, so what it displays changes
        // only after the caller updates that state.
        BasicTextField(
            value = uiState.searchQuery,
            onValueChange = onSearchChanged,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(colors.cardBg)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            textStyle = TextStyle(color = colors.textPrimary, fontSize = 16.sp),
            singleLine = true,
            cursorBrush = SolidColor(colors.accent),
            decorationBox = { inner ->
                Box {
                    // The hint sits under the typed text in the same Box and is drawn only while
                    // the query is empty.
                    if (uiState.searchQuery.isEmpty()) {
                        Text(stringResource(R.string.chat_contacts_search_hint), color = colors.textSecondary, fontSize = 16.sp)
                    }
                    inner()
                }
            },
        )
        // weight(1f) gives the list all the height left under the header and search field, so it
        // scrolls instead of overflowing.
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Keys are fixed strings or carry an "app:" or "device:" prefix, so an app user id and
            // a phone contact id with the same value still give unique LazyColumn keys.
            if (appContactsTabContent != null) {
                item(key = "tab_content") { appContactsTabContent() }
            }
            // Both the app header and its rows are skipped when there are no app contacts.
            if (appContacts.isNotEmpty()) {
                item(key = "app_header") { ContactsSectionTitle(stringResource(R.string.chat_contacts_app_section), colors) }
                // An app contact's second line is "@" plus the username, or nothing when the
                // username is null.
                items(appContacts, key = { "app:" + it.userId }) { entry ->
                    ContactRow(
                        name = entry.name,
                        subtitle = entry.username?.let { "@$it" },
                        colors = colors,
                        onClick = { onAppContactClick(entry) },
                    )
                }
            }
            // The invite header is always shown, even when the body below it is the permission
            // request.
            item(key = "invite_header") { ContactsSectionTitle(stringResource(R.string.chat_contacts_invite_section), colors) }
            when {
                // Order matters: missing permission is checked before loading, so no spinner shows
                // while access is still unasked.
                !uiState.permissionGranted -> item(key = "permission") {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(stringResource(R.string.chat_contacts_permission_rationale), color = colors.textSecondary, fontSize = 14.sp)
                        Button(
                            onClick = { permissionLauncher.launch(Manifest.permission.READ_CONTACTS) },
                            colors = ButtonDefaults.buttonColors(containerColor = colors.accent, contentColor = Color.White),
                        ) {
                            Text(stringResource(R.string.chat_contacts_grant_access))
                        }
                    }
                }
                // The spinner appears only with permission granted and while the caller reports
                // loading.
                uiState.isLoading -> item(key = "loading") {
                    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = colors.accent)
                    }
                }
                // The empty text covers both no phone contacts and a search that matches none,
                // since only the filtered list is checked.
                filteredContacts.isEmpty() -> item(key = "empty") {
                    Text(
                        text = stringResource(R.string.chat_contacts_empty),
                        modifier = Modifier.padding(16.dp),
                        color = colors.textSecondary,
                    )
                }
                else -> items(filteredContacts, key = { "device:" + it.id }) { contact ->
                    ContactRow(
                        name = contact.name,
                        subtitle = contact.phone,
                        colors = colors,
                        onClick = null,
                        onInvite = { invite(contact) },
                    )
                }
            }
        }
    }
}

/** Section title inside the contacts list. */
@Composable
private fun ContactsSectionTitle(title: String, colors: DeviceContactsColors) {
    // The title and a full-width divider are stacked so each section starts with an underlined
    // label.
    Column {
        Text(
            text = title,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 6.dp),
            color = colors.accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        HorizontalDivider(color = colors.divider)
    }
}

/** A contact: initial, name and a second line; app contacts open on tap, phone contacts invite. */
@Composable
private fun ContactRow(
    name: String,
    subtitle: String?,
    colors: DeviceContactsColors,
    onClick: (() -> Unit)?,
    onInvite: (() -> Unit)? = null,
) {
    // The clickable is added before the padding, so the padded area responds too; phone contacts
    // pass a null onClick and react only through their invite button.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The avatar is a 40dp circle tinted with the accent colour at 15% opacity.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(colors.accent.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            // The first character of the name is uppercased for the avatar, and an empty name
            // shows "?".
            Text(name.take(1).uppercase().ifEmpty { "?" }, color = colors.accent, fontWeight = FontWeight.Bold)
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(name, color = colors.textPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A null or blank second line is left out, so the name sits alone in the row.
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, color = colors.textSecondary, fontSize = 13.sp, maxLines = 1)
            }
        }
        // Only rows given onInvite get the button, which in this screen means phone contacts.
        if (onInvite != null) {
            IconButton(onClick = onInvite) {
                Icon(Icons.Default.PersonAdd, contentDescription = stringResource(R.string.chat_contacts_invite_cd), tint = colors.accent)
            }
        }
    }
}
