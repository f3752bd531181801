/*
 * Shows the user's bots and lets them create a bot, copy its token, open its chat, delete it, or
 * add it to and remove it from chat rooms. BotsScreen collects one UI state from BotsViewModel and
 * picks what to draw from it: the list body, the create dialog, the room dialog, or the limit
 * upsell. Each user action goes back to the view model as a call, and navigation leaves through
 * the screen's callbacks. BotCard, CreateBotDialog, AddToRoomDialog and RoomItem get their data
 * and lambdas from BotsScreen and keep only local UI flags and field text.
 */
package ru.selnenor.ui.bots

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.navigation.compose.hiltViewModel
import ru.selnenor.R
import ru.selnenor.chat.core.model.BotInfo
import ru.selnenor.chat.core.model.ChatRoom
import ru.selnenor.chat.ui.util.localePopupProviders
import ru.selnenor.ui.premium.PremiumUpsellDialog
import ru.selnenor.ui.theme.LocalAppColors

/**
 * Root composable of the bots screen. Dialog visibility comes from state fields: showCreateDialog,
 * showAddToRoomDialog (the bot being edited, or null) and botUpsellPending. So opening or closing
 * a dialog means calling the view model, not setting local state.
 */
@Composable
fun BotsScreen(
    onBack: () -> Unit = {},
    onOpenChat: (roomId: String, name: String) -> Unit = { _, _ -> },
    onCreateGroup: () -> Unit = {},
    onUpgrade: () -> Unit = {},
    viewModel: BotsViewModel = hiltViewModel(),
) {
    val colors = LocalAppColors.current
    // Every recomposition reads the latest state snapshot, so the list, spinners and dialogs
    // follow the view model's flow directly.
    val state by viewModel.uiState.collectAsState()

    // Показываем уведомление об успехе, затем сбрасываем сообщение.
    val context = LocalContext.current
    // Resolved here because stringResource can only be called during composition, not inside the
    // LaunchedEffect coroutine. The coroutine captures the resolved text.
    val successMsg = state.successMessageRes?.let { stringResource(it) }
    // Keyed on the resource id, so the toast fires when the id changes and not on every
    // recomposition. If the same id were set twice with no other value in between, only one toast
    // would show.
    LaunchedEffect(state.successMessageRes) {
        // The effect also runs on first composition and whenever the id turns null, so the null
        // check keeps those runs from showing an empty toast or clearing messages for no reason.
        if (successMsg != null) {
            Toast.makeText(context, successMsg, Toast.LENGTH_SHORT).show()
            viewModel.clearMessages()
        }
    }

    // The header is always drawn, and exactly one of three bodies follows it: spinner, empty
    // placeholder or list.
    Column(modifier = Modifier.fillMaxSize().background(colors.scaffold)) {

        // ── Заголовок ────────────────────────────────────────────────────────
        Surface(modifier = Modifier.fillMaxWidth(), color = colors.surfaceVariant) {
            Row(modifier = Modifier.fillMaxWidth()
                .padding(start = 4.dp, end = 16.dp, top = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = colors.textPrimary)
                }
                Text(stringResource(R.string.bots_title), fontWeight = FontWeight.Bold,
                    color = colors.textPrimary, style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f))
                // Only asks the view model to show the create dialog. The actual creation happens
                // from the dialog's own button.
                FilledIconButton(
                    onClick = { viewModel.showCreateDialog() },
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = colors.gradientStart.copy(alpha = 0.2f),
                        contentColor = colors.gradientStart))
                { Icon(Icons.Default.Add, contentDescription = stringResource(R.string.bots_create)) }
            }
        }

        // ── Список ботов ────────────────────────────────────────────────────
        if (state.isLoading) {
            // Loading is checked before emptiness, so while isLoading is true the spinner hides
            // any bots already in state.
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(color = colors.gradientStart)
            }
        } else if (state.bots.isEmpty()) {
            // The empty placeholder appears only once loading has finished and the list has no
            // bots.
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.SmartToy, null,
                        Modifier.size(64.dp), tint = colors.gradientStart.copy(alpha = 0.4f))
                    Spacer(Modifier.height(16.dp))
                    Text(stringResource(R.string.bots_empty_title), color = colors.textSecondary, fontSize = 16.sp)
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(R.string.bots_empty_subtitle),
                        color = colors.navUnselected, fontSize = 13.sp, textAlign = TextAlign.Center)
                }
            }
        } else {
            // Rows are 12dp apart inside 16dp padding on all sides.
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each card's lambdas capture their own bot. The "" fallback for a missing
                // chatRoomId is not reached from the card, because BotCard draws its open-chat
                // button only when chatRoomId is non-null.
                items(state.bots) { bot ->
                    BotCard(
                        bot = bot,
                        onDelete = { viewModel.deleteBot(bot.id) },
                        onAddToRoom = { viewModel.showAddToRoomDialog(bot) },
                        onOpenChat = { onOpenChat(bot.chatRoomId ?: "", "@${bot.username}") },
                    )
                }
            }
        }
    }

    // ── Диалог создания бота ─────────────────────────────────────────────────
    if (state.showCreateDialog) {
        // The same dialog serves both the form and the result. While createdBot is null it shows
        // the inputs, and once the view model fills it, the token view appears. onCreated hides
        // the dialog first and navigates only when the bot has a chat room.
        CreateBotDialog(
            createdBot = state.createdBot,
            bots = state.bots,
            error = state.error,
            creating = state.isCreating,
            onDismiss = { viewModel.hideCreateDialog() },
            onCreate = { u, n -> viewModel.createBot(u, n) },
            onCreated = { bot ->
                viewModel.hideCreateDialog()
                bot.chatRoomId?.let { onOpenChat(it, "@${bot.username}") }
            },
        )
    }

    // ── Диалог добавления в комнату ───────────────────────────────────────────
    state.showAddToRoomDialog?.let { bot ->
        AddToRoomDialog(
            bot = bot,
            rooms = state.rooms,
            onDismiss = { viewModel.hideAddToRoomDialog() },
            onAddToRoom = { roomId -> viewModel.addBotToRoom(state.showAddToRoomDialog!!.id, roomId) },
            onRemoveFromRoom = { roomId -> viewModel.removeBotFromRoom(state.showAddToRoomDialog!!.id, roomId) },
            onCreateGroup = { viewModel.hideAddToRoomDialog(); onCreateGroup() },
        )
    }

    // ── PremiumUpsellDialog (upsell on bot limit reached) ───────────────────
    if (state.botUpsellPending) {
        // Both texts are resolved here because PremiumUpsellDialog takes plain strings rather than
        // resource ids.
        val title = stringResource(R.string.bots_limit_title)
        val body  = stringResource(R.string.bots_limit_text)
        // The feature key and reason are fixed literals for this limit. Dismissing clears the
        // pending flag through consumeBotUpsell, while onUpgrade is forwarded as is and does not
        // clear the flag here.
        PremiumUpsellDialog(
            featureKey = "bots",
            reason     = "bot_limit",
            message    = body,
            onDismiss  = { viewModel.consumeBotUpsell() },
            onUpgrade  = onUpgrade,
            title      = title,
        )
    }
}

// ─── Карточка бота ──────────────────────────────────────────────────────────────
@Composable
internal fun BotCard(
    bot: BotInfo,
    onDelete: () -> Unit,
    onAddToRoom: () -> Unit,
    onOpenChat: () -> Unit,
) {
    val colors = LocalAppColors.current
    val clipboardManager = LocalClipboardManager.current
    val context = LocalContext.current
    // The confirmation flag belongs to this card alone and is not kept in the view model, so it is
    // lost if the card leaves composition.
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // Computed once per composition and spread into every slot of the confirmation dialog, so each
    // text in it resolves under the same provided locals.
    val localeProviders = localePopupProviders()

    // Подтверждение удаления
    if (showDeleteConfirm) {
        // onDelete is reachable only from this dialog's confirm button, so deleting a bot always
        // takes two taps: the card's delete button, then confirm.
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                CompositionLocalProvider(*localeProviders) {
                    // The dialog flag is reset before onDelete runs, so the dialog closes even if
                    // the card is then removed from the list.
                    TextButton(onClick = {
                        showDeleteConfirm = false
                        onDelete()
                    }) {
                        Text(stringResource(R.string.bots_delete), color = colors.error)
                    }
                }
            },
            dismissButton = {
                CompositionLocalProvider(*localeProviders) {
                    TextButton(onClick = { showDeleteConfirm = false }) {
                        Text(stringResource(R.string.bots_cancel), color = colors.textSecondary)
                    }
                }
            },
            title = {
                CompositionLocalProvider(*localeProviders) {
                    Text(stringResource(R.string.bots_delete_title), color = colors.textPrimary)
                }
            },
            text = {
                CompositionLocalProvider(*localeProviders) {
                    // The handle is passed as a format argument with the "@" prefix already
                    // attached.
                    Text(stringResource(R.string.bots_delete_text, "@${bot.username}"),
                        color = colors.textSecondary)
                }
            },
            containerColor = colors.cardBg,
        )
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = colors.bubbleOther),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.SmartToy, null, Modifier.size(40.dp), tint = colors.gradientStart)
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text("@${bot.username}", color = colors.textPrimary,
                        fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    // isActive chooses both the status label and its colour: the success colour
                    // when active, the muted navigation colour when not.
                    Text(
                        stringResource(if (bot.isActive) R.string.bots_status_active else R.string.bots_status_inactive),
                        color = if (bot.isActive) colors.success else colors.navUnselected,
                        fontSize = 12.sp,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // Токен бота с копированием в буфер обмена
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = colors.scaffold,
            ) {
                Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // The token is shown in full. weight(1f) gives it the width left over, so the
                    // copy button stays on screen however long the token is.
                    Text(bot.token, color = colors.textSecondary, fontSize = 12.sp,
                        modifier = Modifier.weight(1f))
                    // Puts the token on the clipboard as plain text and confirms with a toast.
                    // context.getString is used because a click handler runs outside composition.
                    IconButton(onClick = {
                        clipboardManager.setText(AnnotatedString(bot.token))
                        Toast.makeText(context, context.getString(R.string.bots_token_copied),
                            Toast.LENGTH_SHORT).show()
                    }) {
                        Icon(Icons.Default.ContentCopy, stringResource(R.string.bots_copy_token_cd),
                            Modifier.size(18.dp), tint = colors.gradientStart)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The three action buttons share the row width equally by weight. With a chat room
                // each takes a third, and without one the two remaining buttons take half each.
                if (bot.chatRoomId != null) {
                    OutlinedButton(
                        onClick = onOpenChat,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.gradientStart),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
                    ) {
                        Text(stringResource(R.string.bots_open_chat), fontSize = 12.sp)
                    }
                }
                OutlinedButton(
                    onClick = onAddToRoom,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.gradientStart),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
                ) {
                    Text(stringResource(R.string.bots_add_to_room), fontSize = 12.sp)
                }
                // Only raises the local confirmation flag. The real delete waits for the dialog.
                OutlinedButton(
                    onClick = { showDeleteConfirm = true },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.error),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
                ) {
                    Text(stringResource(R.string.bots_delete), fontSize = 12.sp)
                }
            }
        }
    }
}

// ─── Диалог создания бота ───────────────────────────────────────────────────────
@Composable
internal fun CreateBotDialog(
    createdBot: BotInfo?,
    bots: List<BotInfo>,
    error: String?,
    creating: Boolean,
    onDismiss: () -> Unit,
    onCreate: (username: String, name: String) -> Unit,
    onCreated: (BotInfo) -> Unit = {},
) {
    val colors = LocalAppColors.current
    // Field text and touched flags are remembered only while the dialog is in composition, so
    // hiding and reopening it starts with empty fields.
    var username by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    // The touched flags keep errors hidden until the user first edits a field.
    var usernameTouched by remember { mutableStateOf(false) }
    var nameTouched by remember { mutableStateOf(false) }
    val clipboardManager = LocalClipboardManager.current
    val context = LocalContext.current
    // Латиница в нижнем регистре, цифры и "_", 3–32 символа, первая — буква
    val usernameRegex = remember { Regex("^[a-z][a-z0-9_]{2,31}$") }

    // Errors appear only after editing and only while the field is non-empty, so clearing the
    // field hides the message. Checks run in order and the first hit wins. "1abc" passes the
    // length check and then fails on its first character. "Abc" passes the isLetter check, since
    // uppercase and non-Latin letters count as letters, and then fails the lowercase-only charset
    // check.
    val usernameError = if (usernameTouched && username.isNotEmpty()) {
        when {
            username.length < 3 -> stringResource(R.string.bots_err_username_min)
            username.length > 32 -> stringResource(R.string.bots_err_username_max)
            !username[0].isLetter() -> stringResource(R.string.bots_err_username_start_letter)
            !usernameRegex.matches(username) -> stringResource(R.string.bots_err_username_charset)
            // Duplicates are checked case-insensitively, and only against the bots already loaded
            // into state.
            bots.any { it.username.equals(username, ignoreCase = true) } ->
                stringResource(R.string.bots_err_username_taken)
            else -> null
        }
    } else null

    // "   " is non-empty but blank, so it gets the empty-name error. " a " trims to one character
    // and gets the minimum-length error.
    val nameError = if (nameTouched && name.isNotEmpty()) {
        when {
            name.isBlank() -> stringResource(R.string.bots_err_name_empty)
            name.trim().length < 2 -> stringResource(R.string.bots_err_name_min)
            name.length > 64 -> stringResource(R.string.bots_err_name_max)
            else -> null
        }
    } else null

    // Does not depend on the touched flags and is recomputed on every recomposition. Empty fields
    // always fail the regex, so Create stays disabled until both fields are valid and the handle
    // is not already taken.
    val canCreate = usernameRegex.matches(username) &&
        name.trim().length in 2..64 &&
        bots.none { it.username.equals(username, ignoreCase = true) }

    val localeProviders = localePopupProviders()

    // Outside taps and back presses are ignored while a request is running. Cancel is disabled at
    // the same time, so the dialog cannot close mid-creation.
    Dialog(
        onDismissRequest = { if (!creating) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        CompositionLocalProvider(*localeProviders) {
            Surface(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                shape = RoundedCornerShape(16.dp),
                color = colors.cardBg,
            ) {
                Column(modifier = Modifier.padding(20.dp)) {
                    // A null createdBot means the form is shown, and a non-null one means the
                    // result is shown.
                    if (createdBot == null) {
                        Text(stringResource(R.string.bots_create_title), color = colors.textPrimary,
                            fontWeight = FontWeight.Bold, fontSize = 18.sp)
                        Spacer(Modifier.height(16.dp))
                        // The first keystroke marks the field as touched, which turns on its
                        // inline error from then on.
                        OutlinedTextField(
                            value = username,
                            onValueChange = {
                                username = it
                                usernameTouched = true
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.bots_username_label)) },
                            isError = usernameError != null,
                            enabled = !creating,
                            singleLine = true,
                        )
                        // This is the local validation message. The view model's error is shown
                        // separately below both fields.
                        usernameError?.let { Text(it, color = colors.error, fontSize = 12.sp) }
                        Spacer(Modifier.height(12.dp))
                        OutlinedTextField(
                            value = name,
                            onValueChange = {
                                name = it
                                nameTouched = true
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.bots_name_label)) },
                            isError = nameError != null,
                            enabled = !creating,
                            singleLine = true,
                        )
                        nameError?.let { Text(it, color = colors.error, fontSize = 12.sp) }
                        // This is the error string supplied by the view model, for example a
                        // failed request. It is independent of local validation and can appear
                        // while the inputs are valid.
                        error?.let {
                            Spacer(Modifier.height(8.dp))
                            Text(it, color = colors.error, fontSize = 13.sp)
                        }
                        Spacer(Modifier.height(16.dp))
                        Row(modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                            TextButton(onClick = onDismiss, enabled = !creating) {
                                Text(stringResource(R.string.bots_cancel), color = colors.textSecondary)
                            }
                            // The username is sent as typed, since the regex already rules out
                            // spaces. The display name is sent trimmed.
                            Button(
                                onClick = { onCreate(username, name.trim()) },
                                enabled = canCreate && !creating,
                                colors = ButtonDefaults.buttonColors(containerColor = colors.gradientStart),
                            ) {
                                // While creating, a small spinner replaces the label, and the
                                // button is also disabled then.
                                if (creating) {
                                    CircularProgressIndicator(Modifier.size(16.dp), color = colors.textPrimary,
                                        strokeWidth = 2.dp)
                                } else {
                                    Text(stringResource(R.string.bots_create))
                                }
                            }
                        }
                    } else {
                        // Бот создан: показываем токен
                        Text(stringResource(R.string.bots_created_title), color = colors.textPrimary,
                            fontWeight = FontWeight.Bold, fontSize = 18.sp)
                        Spacer(Modifier.height(8.dp))
                        // In the result view, the new bot's handle appears above its token, which
                        // can be copied the same way as on a card.
                        Text("@${createdBot.username}", color = colors.textSecondary, fontSize = 14.sp)
                        Spacer(Modifier.height(12.dp))
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(8.dp),
                            color = colors.scaffold,
                        ) {
                            Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                Text(createdBot.token, color = colors.textPrimary, fontSize = 12.sp,
                                    modifier = Modifier.weight(1f))
                                // This copies the newly created bot's token, using the same steps
                                // as the copy button on a card.
                                IconButton(onClick = {
                                    clipboardManager.setText(AnnotatedString(createdBot.token))
                                    Toast.makeText(context, context.getString(R.string.bots_token_copied),
                                        Toast.LENGTH_SHORT).show()
                                }) {
                                    Icon(Icons.Default.ContentCopy, stringResource(R.string.bots_copy_token_cd),
                                        Modifier.size(18.dp), tint = colors.gradientStart)
                                }
                            }
                        }
                        Spacer(Modifier.height(16.dp))
                        Row(modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                            // Close dismisses without navigating. Leaving for the chat happens
                            // only through the open-chat button.
                            TextButton(onClick = onDismiss) {
                                Text(stringResource(R.string.bots_close), color = colors.textSecondary)
                            }
                            // This button appears only when the new bot already has a chat room,
                            // because onCreated passes that room to onOpenChat.
                            if (createdBot.chatRoomId != null) {
                                Button(
                                    onClick = { onCreated(createdBot) },
                                    colors = ButtonDefaults.buttonColors(containerColor = colors.gradientStart),
                                ) {
                                    Text(stringResource(R.string.bots_open_chat))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// ─── Диалог выбора комнаты ─────────────────────────────────────────────────────
@Composable
private fun AddToRoomDialog(
    bot: BotInfo,
    rooms: List<ChatRoom>,
    onDismiss: () -> Unit,
    onAddToRoom: (roomId: String) -> Unit,
    onRemoveFromRoom: (roomId: String) -> Unit,
    onCreateGroup: () -> Unit = {},
) {
    val colors = LocalAppColors.current
    val botUserId = bot.userId
    // Комнаты, где бота ещё нет, и комнаты, где он уже участник
    val availableRooms = rooms.filter { room -> room.members?.any { it.userId == botUserId } != true }
    val alreadyAddedRooms = rooms.filter { room -> room.members?.any { it.userId == botUserId } == true }
    val localeProviders = localePopupProviders()

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        CompositionLocalProvider(*localeProviders) {
            Surface(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                shape = RoundedCornerShape(16.dp),
                color = colors.cardBg,
            ) {
                Column(modifier = Modifier.padding(20.dp)) {
                    Text(stringResource(R.string.bots_add_to_room_title, "@${bot.username}"),
                        color = colors.textPrimary, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    Spacer(Modifier.height(12.dp))
                    // With no rooms at all, the user is offered group creation instead of a list.
                    // The screen's callback hides this dialog before navigating.
                    if (rooms.isEmpty()) {
                        Text(stringResource(R.string.bots_no_rooms), color = colors.textSecondary, fontSize = 14.sp)
                        Spacer(Modifier.height(12.dp))
                        Button(
                            onClick = onCreateGroup,
                            colors = ButtonDefaults.buttonColors(containerColor = colors.gradientStart),
                        ) {
                            Text(stringResource(R.string.bots_create_group))
                        }
                    } else {
                        // weight(1f, fill = false) lets a short list shrink to its content, while
                        // a long one stops growing so the Close button below stays visible.
                        LazyColumn(
                            modifier = Modifier.weight(1f, fill = false),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Rooms that already contain the bot come first, and tapping one
                            // removes the bot. Available rooms follow, and tapping one adds it.
                            items(alreadyAddedRooms) { room ->
                                RoomItem(room, true, onRemoveClick = { onRemoveFromRoom(room.id) })
                            }
                            items(availableRooms) { room ->
                                RoomItem(room, false, onAddClick = { onAddToRoom(room.id) })
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                        Text(stringResource(R.string.bots_close), color = colors.textSecondary)
                    }
                }
            }
        }
    }
}

// ─── Элемент комнаты в списке ──────────────────────────────────────────────────
@Composable
internal fun RoomItem(
    room: ChatRoom,
    alreadyAdded: Boolean,
    onAddClick: () -> Unit = {},
    onRemoveClick: () -> Unit = {},
) {
    val colors = LocalAppColors.current
    // Bots are filtered out so they do not count as members, and a null members list becomes
    // empty.
    val members = room.members?.filter { !it.isBot } ?: emptyList()
    // The title falls back in steps: the room's own name, then the human members' names joined
    // with ", ", then the generic chat title. For example, an unnamed room with members "A" and
    // "B" is titled "A, B".
    val roomName = room.name.ifEmpty {
        members.joinToString(", ") { it.name }.ifEmpty { stringResource(R.string.screen_chat_title) }
    }
    // Empty when there are no human members. Group rooms get a pluralised count, and any other
    // type gets the joined names.
    val membersCount = when {
        members.isEmpty() -> ""
        room.type == "group" -> pluralStringResource(R.plurals.bots_members_count, members.size, members.size)
        else -> members.joinToString(", ") { it.name }
    }
    // Any type other than "group" is labelled private.
    val typeLabel = if (room.type == "group") stringResource(R.string.bots_room_type_group) else stringResource(R.string.bots_room_type_private)

    // The whole row is the tap target. alreadyAdded decides whether tapping removes the bot or
    // adds it.
    Surface(
        onClick = if (alreadyAdded) onRemoveClick else onAddClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = colors.scaffold,
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(36.dp).clip(CircleShape)
                .background(if (room.type == "group")
                    colors.gradientStart.copy(alpha = 0.2f) else colors.buttonBg),
                contentAlignment = Alignment.Center) {
                // The avatar letter is the title's first character in uppercase. take(1) returns
                // "" instead of throwing if the title were empty.
                Text(roomName.take(1).uppercase(), color = colors.textPrimary,
                    fontWeight = FontWeight.Bold, fontSize = 14.sp)
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(roomName, color = colors.textPrimary, fontWeight = FontWeight.Medium, fontSize = 14.sp)
                // The subtitle shows only when the room has its own name. For unnamed rooms the
                // member names already form the title, and repeating them would duplicate it.
                if (membersCount.isNotEmpty() && room.name.isNotEmpty()) {
                    Text(membersCount, color = colors.textHint, fontSize = 11.sp)
                }
            }
            Text(typeLabel, color = colors.gradientStart.copy(alpha = 0.7f), fontSize = 11.sp)
            Spacer(Modifier.width(6.dp))
            // Значок добавить / удалить
            if (alreadyAdded) {
                // The icon mirrors the tap action: remove for rooms that already contain the bot,
                // add for the rest.
                Icon(Icons.Default.RemoveCircleOutline, stringResource(R.string.bots_remove_from_chat_cd), Modifier.size(20.dp),
                    tint = colors.error.copy(alpha = 0.7f))
            } else {
                Icon(Icons.Default.Add, stringResource(R.string.bots_add_to_chat_cd), Modifier.size(20.dp),
                    tint = colors.gradientStart)
            }
        }
    }
}
