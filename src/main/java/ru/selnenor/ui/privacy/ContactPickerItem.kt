/*
 * Draws one contact row of a lazy list from the ContactSummary found at the given index. The row
 * shows an avatar, a name line and, when present, a handle line. Tapping anywhere on the row hands
 * the contact's userId to onPick.
 */
package ru.selnenor.ui.privacy

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.data.model.ContactSummary
import ru.selnenor.ui.theme.AppColors

class ContactPickerItem(
    private val items: List<Any>,
    private val onPick: (String) -> Unit,
    private val colors: AppColors,
    private val userFallback: String,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // The item at this index must be a ContactSummary, or the cast throws.
    val summary = items[index] as ContactSummary
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onPick(summary.userId) }
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    )
    {
       AvatarCircle()
       Spacer(Modifier.width(12.dp))
       // Weight 1 gives the text column the width left after the avatar and spacer.
       Column(
          modifier = Modifier.weight(1f),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start
      )
      {
         var displayName = summary.displayName
         // Blank display name falls back to the username, then to the generic label
         if (displayName.isBlank()) {
            // Example: a blank name with username "ann" shows "ann" above "@ann". With both blank,
            // userFallback is shown alone.
            var fallback = userFallback
            if (!summary.username.isBlank()) {
               fallback = summary.username
            }
            displayName = fallback
         }
         Text(
            text = displayName,
            color = colors.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
         // A blank username drops this line, leaving a one-line row.
         if (!summary.username.isBlank()) {
            Text(
               text = "@" + summary.username,
               color = colors.textSecondary,
               fontSize = 12.sp
            )
         }
      }
   }
  }
}
