/*
 * Renders the checklist-creation form as Compose UI that edits state owned by the caller. The
 * title is a caller-supplied MutableState and the rows are a caller-supplied SnapshotStateList,
 * both written directly on each keystroke, so recomposition and the caller see every edit.
 * canCreate is a fixed constructor value, so the enabled look of the button only changes when a
 * new instance is built with a new value. On tap, the button passes a cleaned copy of the title
 * and rows to onCreate.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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

/** Body of the checklist creation sheet: a title, up to 30 items and a create button. */
internal class ChecklistCreationSheetContent(
    private val colors: ChatUiColors,
    private val fieldColors: TextFieldColors,
    private val items: SnapshotStateList<String>,
    private val canCreate: Boolean,
    private val onCreate: (String, List<String>) -> Unit,
    title: MutableState<String>,
) {
    /**
     * Delegates to the constructor's MutableState, so reads and writes go straight to the caller's
     * state and trigger recomposition.
     */
    private var title: String by title
    /**
     * Builds the whole form from the current title, items and canCreate, re-reading them on every
     * recomposition.
     */
    @Composable
    fun Content() {
            // The bar and keyboard insets keep the fields above the navigation bar and the soft
            // keyboard. The vertical scroll lets up to 30 rows fit on short screens.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 16.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text = stringResource(R.string.chat_checklist_new),
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(14.dp))
                // An edit that would make the title longer than 300 characters is dropped whole,
                // not cut. For example, a paste that gives 301 characters leaves the old title in
                // place.
                OutlinedTextField(
                    value = title,
                    onValueChange = { if (it.length <= 300) title = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = {
                        Text(stringResource(R.string.chat_checklist_title_placeholder), color = colors.textHint)
                    },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    maxLines = 3,
                    colors = fieldColors,
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    stringResource(R.string.chat_checklist_items_label),
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.labelMedium,
                )
                Spacer(Modifier.height(6.dp))
                // Draws one row per list entry. The list grows and shrinks only through the edit
                // and remove handlers below.
                items.forEachIndexed { index, item ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // As with the title, an edit that would exceed 100 characters is ignored
                        // entirely.
                        OutlinedTextField(
                            value = item,
                            onValueChange = { value ->
                                if (value.length <= 100) {
                                    items[index] = value
                                    // Typing into the last row appends a fresh empty row
                                    if (index == items.lastIndex && value.isNotBlank() && items.size < 30) items.add("")
                                }
                            },
                            modifier = Modifier.weight(1f),
                            placeholder = {
                                Text(
                                    stringResource(R.string.chat_checklist_item_placeholder, index + 1),
                                    color = colors.textHint,
                                )
                            },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                            colors = fieldColors,
                        )
                        // The remove button only appears while there are at least two rows, so the
                        // UI can never delete the last remaining row.
                        if (items.size > 1) {
                            // Removes by the index captured in this composition pass. The
                            // remaining rows shift up and are renumbered on the next
                            // recomposition.
                            IconButton(onClick = { items.removeAt(index) }) {
                                ChecklistCreationSheetRemoveIcon(colors)
                            }
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                }
                Spacer(Modifier.height(16.dp))
                // A Box with a click modifier serves as the button. Its colour and clickability
                // both follow canCreate.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (canCreate) colors.primary else colors.surfaceVariant)
                        .clickable(enabled = canCreate) {
                            // Title and rows are trimmed, and rows that end up empty are dropped.
                            // For example, rows "  milk ", "", "eggs" and a trailing "" are sent
                            // as milk and eggs. An empty title is still passed through.
                            onCreate(title.trim(), items.map { it.trim() }.filter { it.isNotEmpty() })
                        }
                        .padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label colour mirrors the enabled state: white on the primary colour when
                    // creation is allowed, hint colour otherwise.
                    Text(
                        stringResource(R.string.chat_action_create),
                        color = if (canCreate) Color.White else colors.textHint,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
}
