/*
 * Renders the body of the poll-creation sheet and edits state owned by the caller: the question
 * and the multiple-choice flag through the passed MutableState objects, and the option texts
 * directly in the passed SnapshotStateList. Option rows grow as the last one is filled and shrink
 * through their remove buttons. This sheet adds no row past ten and removes none once two or fewer
 * remain. The create button does no validation of its own: it obeys the caller's canCreate and
 * only cleans the values when it is pressed.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Содержимое нижнего шита создания голосования: вопрос, варианты, флаг множественного выбора.
 *
 * Шит отдаёт обрезанный вопрос и непустые варианты в [onCreate].
 *
 * @param canCreate Включает кнопку создания и задаёт её цвет.
 */
@Composable
internal fun PollCreationSheetLambda(
    colors: ChatUiColors,
    fieldColors: TextFieldColors,
    options: SnapshotStateList<String>,
    canCreate: Boolean,
    onCreate: (
        question: String,
        options: List<String>,
        allowsMultiple: Boolean,
    ) -> Unit,
    questionState: MutableState<String>,
    allowsMultipleState: MutableState<Boolean>,
) {
    // Delegating to the caller's states means every edit writes straight back to the caller, which
    // can then recompute canCreate from the same values.
    var question by questionState
    var allowsMultiple by allowsMultipleState

    // Modifier order matters here: navigation-bar and IME padding sit outside verticalScroll, so
    // the scrollable area shrinks above the keyboard. The horizontal and bottom padding come after
    // it and so belong to the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 16.dp),
    ) {
        Text(
            text = stringResource(R.string.chat_poll_new),
            color = colors.textPrimary,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )

        Spacer(Modifier.height(14.dp))

        // An edit that would exceed 300 characters is rejected as a whole, so an oversized paste
        // leaves the old text unchanged instead of truncating it. maxLines only caps the field's
        // visible height.
        OutlinedTextField(
            value = question,
            onValueChange = { if (it.length <= 300) question = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(stringResource(R.string.chat_poll_question_placeholder), color = colors.textSecondary) },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            maxLines = 3,
            colors = fieldColors,
        )

        Spacer(Modifier.height(16.dp))

        Text(
            text = stringResource(R.string.chat_poll_options_label),
            color = colors.textSecondary,
            style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.height(6.dp))

        // Rows are tied to list positions, not to stable keys, so removing a row shifts every
        // later value up into the field above it.
        options.forEachIndexed { index, raw ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = raw,
                    onValueChange = { newValue ->
                        if (newValue.length <= 100) {
                            // The same whole-edit rejection applies here, with a 100-character
                            // limit per option.
                            options[index] = newValue
                            // Заполнили последний вариант — добавляем пустой (не больше 10)
                            if (index == options.lastIndex && newValue.isNotBlank() && options.size < 10) {
                                options.add("")
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text(stringResource(R.string.chat_poll_option_placeholder, index + 1), color = colors.textSecondary) },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    singleLine = true,
                    colors = fieldColors,
                )
                // With two rows, or fewer if the caller passed fewer, no remove button is shown,
                // so the sheet itself never drops below two rows.
                if (options.size > 2) {
                    // The index is the position captured when this row was composed, so the row
                    // that is removed is whichever one currently sits at that position.
                    IconButton(onClick = { options.removeAt(index) }) {
                        Icon(imageVector = Icons.Rounded.Close, contentDescription = null, tint = colors.textSecondary, modifier = Modifier.size(18.dp))
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
        }

        Spacer(Modifier.height(8.dp))

        // Both the whole row and the Switch write the same state, so tapping either one toggles
        // the flag.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { allowsMultiple = !allowsMultiple }
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.chat_poll_multiple_title), color = colors.textPrimary, style = MaterialTheme.typography.bodyMedium)
                Text(
                    stringResource(R.string.chat_poll_multiple_desc),
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Switch(
                checked = allowsMultiple,
                onCheckedChange = { allowsMultiple = it },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = colors.accent,
                ),
            )
        }

        Spacer(Modifier.height(16.dp))

        // When canCreate is false, clicks are ignored and the grey background and hint-coloured
        // text signal that the button is disabled.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(if (canCreate) colors.primary else colors.surfaceVariant)
                .clickable(enabled = canCreate) {
                    // For example, question "  Lunch? " becomes "Lunch?", and options [" Pizza ",
                    // "  ", ""] become ["Pizza"]. The submitted list can therefore be shorter than
                    // the number of rows, and nothing here re-checks its size.
                    onCreate(question.trim(), options.map { it.trim() }.filter { it.isNotBlank() }, allowsMultiple)
                }
                .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                stringResource(R.string.chat_action_create),
                color = if (canCreate) Color.White else colors.textHint,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
