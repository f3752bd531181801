/*
 * Draws one chip of a lazy list for a given index, taking the type string from items and treating
 * it as selected when it is in selectedTypes. A click passes that string to onToggle. Selection is
 * not stored here: the chip changes look only when the caller supplies a new selectedTypes.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.selnenor.ui.theme.AppColors

// Item content of the folder type chip list: a rounded chip that toggles its type on click
// and shows a check mark while selected.
class FolderTypeChipContent(
    private val items: List<String>,
    private val selectedTypes: Set<String>,
    private val colors: AppColors,
    private val onToggle: (String) -> Unit,
    private val typeLabels: Map<String, String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the lookup throws IndexOutOfBoundsException.
        val t = items[index]
        val sel = t in selectedTypes
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(18.dp))
                .background(if (sel) colors.gradientStart else colors.surfaceVariant)
                .clickable { onToggle(t) }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The check icon and its 4dp spacer appear only when selected, so a selected chip
                // is wider.
                if (sel) {
                    Icon(
                        Icons.Default.Check, null,
                        modifier = Modifier.size(12.dp), tint = colors.textOnAccent
                    )
                    Spacer(Modifier.width(4.dp))
                }
                Text(
                    typeLabels[t] ?: t,
                    color = if (sel) colors.textOnAccent else colors.textPrimary,
                    fontSize = 12.sp,
                    fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Medium,
                    maxLines = 1
                )
            }
        }
    }
}
