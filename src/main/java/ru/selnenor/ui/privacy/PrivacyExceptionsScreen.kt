/*
 * Renders the per-user exceptions editor for one privacy category and draws everything from the
 * view model's uiState. The screen reads the category, loading flag, both exception lists, error,
 * picker kind, picker contacts and premium flags from that state. Each user action goes back to
 * the view model: opening the picker with a list kind, removing by target user id, adding a picked
 * user under the open kind, dismissing the picker or consuming the premium prompt. The bottom
 * sheet and upsell dialog exist only while their state fields are set, so only the view model can
 * close them. Category strings map to a title and subtitle through two lookups, each with a
 * fallback for unknown values.
 */
package ru.selnenor.ui.privacy

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import ru.selnenor.R
import ru.selnenor.chat.ui.util.localePopupProviders
import ru.selnenor.data.api.PrivacyExceptionEntry
import ru.selnenor.data.model.ContactSummary
import ru.selnenor.ui.premium.PremiumUpsellDialog
import ru.selnenor.ui.theme.LocalAppColors

/**
 * A single screen that drives the per-category exception pages
 * (voice / read-receipts / calls / last-seen).
 *
 * Visually: a [TopAppBar] + scrollable column of two [ExceptionSection]
 * cards. The "+" row opens a [ModalBottomSheet] hosting a
 * [ContactPickerSheet].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrivacyExceptionsScreen(
    onBack: () -> Unit,
    onPremiumDismiss: () -> Unit = {},
    model: PrivacyExceptionsViewModel = hiltViewModel(),
) {
    val appColors = LocalAppColors.current
    // collectAsState with no initial value is the StateFlow overload, so the first frame uses the
    // flow's current value and each later emission recomposes the whole screen.
    val state by model.uiState.collectAsState()
    val scroll = rememberScrollState()
    // Remembered outside the conditional sheet block below, so the sheet state survives while the
    // sheet is not composed.
    val sheetState = rememberModalBottomSheetState()
    // Resolved here in the screen's own composition and spread into the bottom sheet's content, so
    // the sheet sees the same provided values as the screen.
    val popupProviders = localePopupProviders()

    Scaffold(
        containerColor = appColors.scaffold,
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = categoryTitle(state.category),
                        color = appColors.textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.action_back),
                            tint = appColors.textPrimary,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = appColors.surface),
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // While loading, only the spinner shows. The subtitle, both sections and any error
            // text stay hidden until isLoading is false.
            if (state.isLoading) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 48.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = appColors.primary)
                }
            } else {
                Text(
                    text = categorySubtitle(state.category),
                    modifier = Modifier.padding(start = 4.dp, bottom = 12.dp),
                    color = appColors.textSecondary,
                    fontSize = 13.sp,
                )
                // The kind string given to openPicker is what later decides which list a picked
                // contact joins. showLock only adds a lock icon: the add row stays clickable
                // either way, so premium gating comes from the view model setting premiumRequired.
                ExceptionSection(
                    title = stringResource(R.string.privacy_exc_always_allow),
                    icon = Icons.Default.CheckCircle,
                    entries = state.alwaysAllow,
                    emptyHint = stringResource(R.string.privacy_exc_always_hint),
                    onAdd = { model.openPicker("always_allow") },
                    onRemove = model::removeException,
                    showLock = !state.isPremium,
                )
                Spacer(Modifier.height(16.dp))
                ExceptionSection(
                    title = stringResource(R.string.privacy_exc_never_allow),
                    icon = Icons.Default.Block,
                    entries = state.neverAllow,
                    emptyHint = stringResource(R.string.privacy_exc_never_hint),
                    onAdd = { model.openPicker("never_allow") },
                    onRemove = model::removeException,
                    showLock = !state.isPremium,
                )

                // Copied into a local so the is-checks below can smart-cast it and read code.
                val err = state.error
                // There is no else branch, so this when compiles only while its cases cover every
                // error type. A new error type therefore needs its own message here.
                val errText: String? = when (err) {
                    is PrivacyExceptionsError.LoadFailed ->
                        stringResource(R.string.privacy_exc_error_load, err.code)
                    // Network is matched by equality rather than by type and carries no code, so
                    // its message takes no argument.
                    PrivacyExceptionsError.Network ->
                        stringResource(R.string.privacy_exc_error_network)
                    is PrivacyExceptionsError.AddFailed ->
                        stringResource(R.string.privacy_exc_error_add, err.code)
                    is PrivacyExceptionsError.RemoveFailed ->
                        stringResource(R.string.privacy_exc_error_remove, err.code)
                    // No error means no spacer and no message below the sections.
                    null -> null
                }
                if (errText != null) {
                    Spacer(Modifier.height(12.dp))
                    Text(text = errText, color = appColors.error, fontSize = 13.sp)
                }
            }
        }
    }

    // The sheet's presence follows pickerKind alone. A swipe or scrim tap calls dismissPicker, and
    // the sheet stays up until the view model clears pickerKind.
    if (state.pickerKind != null) {
        ModalBottomSheet(
            onDismissRequest = model::dismissPicker,
            sheetState = sheetState,
            containerColor = appColors.surface,
        ) {
            CompositionLocalProvider(*popupProviders) {
                // onPick reads state.pickerKind at tap time, so the user is added to the list
                // whose add row opened the sheet. Any other kind value ignores the tap, and
                // nothing here closes the sheet after a pick.
                ContactPickerSheet(
                    contacts = state.pickerContacts,
                    onPick = { userId ->
                        when (state.pickerKind) {
                            "always_allow" ->
                                model.addException(userId, "always_allow")
                            "never_allow" ->
                                model.addException(userId, "never_allow")
                            else -> Unit
                        }
                    },
                )
            }
        }
    }

    // Shown while premiumRequired is set. onDismiss clears the flag through
    // consumePremiumRequired, and onUpgrade hands control to the caller.
    if (state.premiumRequired) {
        PremiumUpsellDialog(
            featureKey = "privacy_exceptions",
            reason = "add_exception",
            message = stringResource(R.string.privacy_exc_upsell_text),
            onDismiss = model::consumePremiumRequired,
            onUpgrade = onPremiumDismiss,
        )
    }
}

/** A card with a header, the current entries (or a hint) and an "add" row. */
@Composable
private fun ExceptionSection(
    title: String,
    icon: ImageVector,
    entries: List<PrivacyExceptionEntry>,
    emptyHint: String,
    onAdd: () -> Unit,
    onRemove: (String) -> Unit,
    showLock: Boolean = false,
) {
    val appColors = LocalAppColors.current
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = appColors.cardBg),
        elevation = CardDefaults.cardElevation(defaultElevation = if (appColors.isDark) 0.dp else 2.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Same 36.dp circle, 12% primary tint and 20.dp icon as AvatarCircle, but with the
                // section's icon instead of a person.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(appColors.primary.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = appColors.primary,
                    )
                }
                Spacer(Modifier.width(12.dp))
                Text(
                    text = title,
                    color = appColors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.height(8.dp))
            // An empty list shows the hint in place of any rows. The add row is still drawn below
            // in both cases.
            if (entries.isEmpty()) {
                Text(text = emptyHint, color = appColors.textSecondary, fontSize = 12.sp)
            } else {
                // Rows are composed eagerly inside the scrolling column and identified by
                // position, not by user id. Each row's remove callback binds that entry's
                // targetUserId.
                for (entry in entries) {
                    ExceptionRow(entry = entry, onRemove = { onRemove(entry.targetUserId) })
                }
            }
            Spacer(Modifier.height(8.dp))
            // clickable comes before padding, so the 8.dp vertical padding is part of the touch
            // area and the whole row width is tappable.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onAdd() }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = appColors.primary,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = stringResource(R.string.action_add),
                    color = appColors.primary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
                // The weighted spacer pushes the lock icon to the row's far end. It is drawn only
                // for non-premium users and does not change what a tap does.
                if (showLock) {
                    Spacer(Modifier.weight(1f))
                    Icon(
                        imageVector = Icons.Default.Lock,
                        contentDescription = "Premium",
                        modifier = Modifier.size(16.dp),
                        tint = appColors.textHint,
                    )
                }
            }
        }
    }
}

@Composable
private fun ExceptionRow(
    entry: PrivacyExceptionEntry,
    onRemove: () -> Unit,
) {
    val appColors = LocalAppColors.current
    // Resolved up front because stringResource is composable and cannot be called inside the
    // non-composable ifBlank lambda below.
    val userFallback = stringResource(R.string.privacy_exc_user_fallback)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AvatarCircle()
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            // Display name, then username, then a generic fallback.
            Text(
                text = entry.displayName.ifBlank {
                    // Example: displayName " " and username "u42" gives the title "u42", while
                    // both blank gives the fallback string.
                    if (entry.username.isNotBlank()) entry.username else userFallback
                },
                color = appColors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
            // The handle line depends only on the username. A row titled by its username therefore
            // shows it twice, e.g. "u42" above "@u42".
            if (entry.username.isNotBlank()) {
                Text(
                    text = "@" + entry.username,
                    color = appColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
        }
        // Tapping removes the entry at once, with no confirmation step in this composable.
        IconButton(onClick = onRemove) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = stringResource(R.string.action_remove),
                modifier = Modifier.size(18.dp),
                tint = appColors.textSecondary,
            )
        }
    }
}

@Composable
internal fun ContactPickerSheet(
    contacts: List<ContactSummary>,
    onPick: (String) -> Unit,
) {
    val appColors = LocalAppColors.current
    // Resolved outside the item lambda's ifBlank for the same reason as in ExceptionRow, since
    // ifBlank's lambda is not composable.
    val userFallback = stringResource(R.string.privacy_exc_user_fallback)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp),
    ) {
        Text(
            text = stringResource(R.string.privacy_exc_picker_title),
            modifier = Modifier.padding(vertical = 12.dp),
            color = appColors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // An empty contact list shows a message instead of an empty scrolling area.
        if (contacts.isEmpty()) {
            Text(
                text = stringResource(R.string.privacy_exc_picker_empty),
                modifier = Modifier.padding(vertical = 16.dp),
                color = appColors.textSecondary,
                fontSize = 13.sp,
            )
        } else {
            LazyColumn {
                // userId is the lazy-list key, and LazyColumn rejects duplicate keys. The contacts
                // list must therefore hold each userId at most once.
                items(contacts, key = { it.userId }) { c ->
                    val title = c.displayName.ifBlank {
                        if (c.username.isNotBlank()) c.username else userFallback
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onPick(c.userId) }
                            .padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AvatarCircle()
                        Spacer(Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = title,
                                color = appColors.textPrimary,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                            )
                            if (c.username.isNotBlank()) {
                                Text(
                                    text = "@" + c.username,
                                    color = appColors.textSecondary,
                                    fontSize = 12.sp,
                                )
                            }
                        }
                        // The trailing plus is decoration only. The tap is handled by the row's
                        // clickable.
                        Icon(
                            imageVector = Icons.Default.Add,
                            contentDescription = null,
                            tint = appColors.textHint,
                            modifier = Modifier.size(20.dp),
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun AvatarCircle() {
    // Shared by exception rows and picker rows so both show the same placeholder avatar.
    val appColors = LocalAppColors.current
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(appColors.primary.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Default.Person,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = appColors.primary,
        )
    }
}

/**
 * The four keys must match the category strings held in state. Any other value, including an empty
 * one, gets the generic screen title.
 */
@Composable
internal fun categoryTitle(category: String): String = when (category) {
    "last_seen" -> stringResource(R.string.privacy_exc_title_last_seen)
    "calls" -> stringResource(R.string.privacy_exc_title_calls)
    "voice_messages" -> stringResource(R.string.privacy_exc_title_voice)
    "read_receipts" -> stringResource(R.string.privacy_exc_title_read_receipts)
    else -> stringResource(R.string.screen_privacy_exceptions_title)
}

/**
 * Unknown categories yield an empty subtitle, but the Text is still composed, so its 12.dp bottom
 * padding remains above the first section.
 */
@Composable
private fun categorySubtitle(category: String): String = when (category) {
    "last_seen" -> stringResource(R.string.privacy_exc_subtitle_last_seen)
    "calls" -> stringResource(R.string.privacy_exc_subtitle_calls)
    "voice_messages" -> stringResource(R.string.privacy_exc_subtitle_voice)
    "read_receipts" -> stringResource(R.string.privacy_exc_subtitle_read_receipts)
    else -> ""
}
