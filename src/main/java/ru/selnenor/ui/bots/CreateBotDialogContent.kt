/*
 * Builds the body of a bot-creation dialog in Jetpack Compose, showing either an input form or a
 * result panel depending on whether a created bot has been supplied. The caller owns the username
 * and name MutableState objects and their touched flags, and the text fields write into them. The
 * caller supplies the errors, isValid and isCreating as plain values. Pressing create hands the
 * current inputs to onCreate; once the caller passes back a non-null createdBot, the same content
 * shows the bot's handle and token with copy actions that end in onOpenChat or onDismiss.
 */
package ru.selnenor.ui.bots

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.R
import ru.selnenor.chat.core.model.BotInfo
import ru.selnenor.ui.theme.AppColors

/**
 * Holds every input for one rendering as constructor properties. The Boolean and String? values
 * are fixed vals for the instance, so a changed value from the caller can only reach the UI
 * through a new instance. The four MutableState fields are read and written directly by the text
 * fields.
 */
internal class CreateBotDialogContent(
    private val colors: AppColors,
    private val isCreating: Boolean,
    private val onDismiss: () -> Unit,
    private val createdBot: BotInfo?,
    private val clipboardManager: ClipboardManager,
    private val context: Context,
    private val onOpenChat: (BotInfo) -> Unit,
    private val usernameError: String?,
    private val nameError: String?,
    private val error: String?,
    private val username: MutableState<String>,
    private val usernameTouched: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val nameTouched: MutableState<Boolean>,
    private val isValid: Boolean,
    private val onCreate: (String, String) -> Unit
) {
    /**
     * Lays out a header followed by either the result panel or the form; createdBot decides which
     * branch runs and also picks the header icon and title.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.fillMaxWidth()) {
                    // ── Компактный заголовок с градиентом ──
                    Box(
                        modifier = Modifier.fillMaxWidth()
                            .background(Brush.horizontalGradient(listOf(colors.gradientStart.copy(alpha = 0.15f), colors.gradientEnd.copy(alpha = 0.08f))))
                            .padding(20.dp)
                    ) {
                        // SpaceBetween pushes the icon-and-title group to the start and the close
                        // button to the end, so the title group stays left even when the close
                        // button is hidden.
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The 40 dp circle is clipped before the gradient background, so
                                // the gradient fills only the circle; the icon is a check mark
                                // after creation and a robot before it.
                                Box(modifier = Modifier.size(40.dp).clip(CircleShape).background(Brush.linearGradient(listOf(colors.gradientStart, colors.gradientEnd))), contentAlignment = Alignment.Center) {
                                    Icon(imageVector = if (createdBot != null) Icons.Filled.CheckCircle else Icons.Filled.SmartToy, contentDescription = null, modifier = Modifier.size(22.dp), tint = colors.textOnAccent)
                                }
                                Spacer(Modifier.width(12.dp))
                                Column {
                                    // The subtitle appears only in form mode, so the result header
                                    // shows a single title line.
                                    Text(text = stringResource(if (createdBot != null) R.string.bots_created_title else R.string.bots_new_title), fontSize = 18.sp, fontWeight = FontWeight.Bold, color = colors.textPrimary)
                                    if (createdBot == null) Text(text = stringResource(R.string.bots_form_subtitle), fontSize = 12.sp, color = colors.textHint)
                                }
                            }
                            // The close button is removed rather than disabled while isCreating is
                            // true, so the dialog cannot be dismissed from the header while a
                            // request runs.
                            if (!isCreating) IconButton(onClick = onDismiss, modifier = Modifier.size(32.dp)) { Icon(imageVector = Icons.Filled.Close, contentDescription = null, tint = colors.textSecondary) }
                        }
                    }

                    Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
                        // Result mode; smart-casting lets createdBot be used as non-null
                        // throughout this branch.
                        if (createdBot != null) {
                            Text(text = "@${createdBot.username}", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = colors.gradientStart)
                            Spacer(Modifier.height(16.dp))
                            Text(text = stringResource(R.string.bots_api_token), fontSize = 12.sp, color = colors.textHint, fontWeight = FontWeight.Medium)
                            Spacer(Modifier.height(6.dp))
                            // The token is shown in monospace inside a bordered surface. The
                            // border modifier uses the same 12 dp shape as the surface, so the
                            // outline follows its rounded corners.
                            Surface(modifier = Modifier.fillMaxWidth().border(1.dp, colors.divider, RoundedCornerShape(12.dp)), shape = RoundedCornerShape(12.dp), color = colors.scaffold) {
                                Text(text = createdBot.token, modifier = Modifier.padding(14.dp), fontFamily = FontFamily.Monospace, style = TextStyle(fontSize = 12.sp), color = colors.textPrimary)
                            }
                            Spacer(Modifier.height(12.dp))
                            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = colors.warning.copy(alpha = 0.1f)) {
                                Text(text = stringResource(R.string.bots_save_token_warning), Modifier.padding(14.dp), fontSize = 12.sp, color = colors.warning)
                            }
                            Spacer(Modifier.height(20.dp))
                            // The copy-and-open button is offered only when the bot has a chat
                            // room id, so onOpenChat is only reached from here with a non-null
                            // room id. Without one, only the plain copy button below remains.
                            if (createdBot.chatRoomId != null) {
                                // In the click handler, the token goes to the clipboard and the
                                // toast is shown before onOpenChat runs, so the copy has already
                                // happened if the caller navigates away and this content leaves
                                // composition.
                                Button(
                                    onClick = {
                                        clipboardManager.setText(AnnotatedString(createdBot.token))
                                        Toast.makeText(context, context.getString(R.string.bots_token_copied), Toast.LENGTH_SHORT).show()
                                        onOpenChat(createdBot)
                                    },
                                    modifier = Modifier.fillMaxWidth().height(48.dp),
                                    shape = RoundedCornerShape(12.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                                    contentPadding = PaddingValues(),
                                ) {
                                    // The transparent container and zero content padding let this
                                    // Box fill the whole 48 dp button. Its gradient, drawn in the
                                    // same 12 dp shape, becomes the visible background.
                                    Box(modifier = Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(colors.gradientStart, colors.gradientEnd)), RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
                                        Text(text = "Скопировать токен и перейти в чат", color = Color.White, fontWeight = FontWeight.Bold)
                                    }
                                }
                                Spacer(Modifier.height(8.dp))
                            }
                            // Copies the token, shows the same toast, then calls onDismiss.
                            // Together with the header close button and the chat button above,
                            // this is one of the three ways out of result mode.
                            OutlinedButton(onClick = { clipboardManager.setText(AnnotatedString(createdBot.token)); Toast.makeText(context, context.getString(R.string.bots_token_copied), Toast.LENGTH_SHORT).show(); onDismiss() }, modifier = Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.textSecondary), border = BorderStroke(1.dp, colors.divider)) { Text(text = "Скопировать токен") }
                        } else {
                            // Each edit is lowercased, stripped of everything except letters,
                            // digits and underscores, and cut to 32 characters before it is
                            // stored, so username.value never holds other characters; for example
                            // "My Bot-1" becomes "mybot1". isLetterOrDigit is Unicode-aware, so
                            // non-Latin letters also pass. Any edit sets usernameTouched, which
                            // lets the error message replace the length counter, while the error
                            // border follows usernameError alone.
                            OutlinedTextField(
                                value = username.value,
                                onValueChange = { input -> val filtered = input.lowercase().filter { it.isLetterOrDigit() || it == '_' }.take(32); username.value = filtered; usernameTouched.value = true },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text(text = stringResource(R.string.bots_username_label)) },
                                placeholder = { Text(text = stringResource(R.string.bots_username_hint), fontSize = 13.sp) },
                                prefix = { Text("@", fontSize = 14.sp, fontWeight = FontWeight.Medium, color = colors.textPrimary) },
                                singleLine = true,
                                isError = usernameError != null,
                                supportingText = { if (usernameError != null && usernameTouched.value) Text(text = usernameError, color = colors.error) else Text(text = "${username.value.length}/32", fontSize = 11.sp, color = colors.textHint) },
                                shape = RoundedCornerShape(12.dp),
                                colors = OutlinedTextFieldDefaults.colors(focusedTextColor = colors.textPrimary, unfocusedTextColor = colors.textPrimary, errorTextColor = colors.textPrimary, cursorColor = colors.gradientStart, errorCursorColor = colors.gradientStart, focusedBorderColor = colors.gradientStart, unfocusedBorderColor = colors.divider, errorBorderColor = colors.error, focusedLabelColor = colors.gradientStart, unfocusedLabelColor = colors.textHint, errorLabelColor = colors.error, focusedPlaceholderColor = colors.textHint, unfocusedPlaceholderColor = colors.textHint)
                            )

                            Spacer(Modifier.height(8.dp))
                            // The name keeps the raw input up to 64 characters, spaces included,
                            // so the counter also counts leading and trailing spaces; pasting 70
                            // characters keeps the first 64. It follows the same touched rule as
                            // the username field.
                            OutlinedTextField(
                                value = name.value,
                                onValueChange = { input -> name.value = input.take(64); nameTouched.value = true },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text(text = stringResource(R.string.bots_name_label)) },
                                placeholder = { Text(text = stringResource(R.string.bots_name_hint), fontSize = 13.sp) },
                                singleLine = true,
                                isError = nameError != null,
                                supportingText = { if (nameError != null && nameTouched.value) Text(text = nameError, color = colors.error) else Text(text = "${name.value.length}/64", fontSize = 11.sp, color = colors.textHint) },
                                shape = RoundedCornerShape(12.dp),
                                colors = OutlinedTextFieldDefaults.colors(focusedTextColor = colors.textPrimary, unfocusedTextColor = colors.textPrimary, errorTextColor = colors.textPrimary, cursorColor = colors.gradientStart, errorCursorColor = colors.gradientStart, focusedBorderColor = colors.gradientStart, unfocusedBorderColor = colors.divider, errorBorderColor = colors.error, focusedLabelColor = colors.gradientStart, unfocusedLabelColor = colors.textHint, errorLabelColor = colors.error, focusedPlaceholderColor = colors.textHint, unfocusedPlaceholderColor = colors.textHint)
                            )
                            // The general error from the caller is shown in a tinted block below
                            // the fields, whatever the touched flags are.
                            if (error != null) { Spacer(Modifier.height(8.dp)); Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = colors.error.copy(alpha = 0.1f)) { Text(text = error, Modifier.padding(12.dp), fontSize = 13.sp, color = colors.error) } }
                            Spacer(Modifier.height(20.dp))
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                // Cancel stays visible but disabled while isCreating, in step with
                                // the hidden header close button.
                                OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f).height(48.dp), enabled = !isCreating, shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.textSecondary), border = BorderStroke(1.dp, colors.divider)) { Text(text = stringResource(R.string.cancel)) }
                                // Create is enabled only when the caller reports valid input and
                                // no request is running. It sends the already-filtered username
                                // unchanged and the name trimmed, so "  Helper " arrives as
                                // "Helper".
                                Button(onClick = { onCreate(username.value, name.value.trim()) }, modifier = Modifier.weight(1f).height(48.dp), enabled = isValid && !isCreating, shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, disabledContainerColor = colors.buttonBg), contentPadding = PaddingValues()) {
                                    Box(modifier = Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(colors.gradientStart, colors.gradientEnd)), RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
                                        // While isCreating, the label is replaced by an 18 dp
                                        // spinner inside the same gradient box, so the button
                                        // keeps its size.
                                        if (isCreating) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = Color.White) else Text(text = stringResource(R.string.bots_create_btn), fontWeight = FontWeight.Bold, color = Color.White)
                                    }
                                }
                            }
                        }
                    }
                }
    }
}
