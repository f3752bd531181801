/*
 * Shows a small semibold badge for a group candidate; its wording comes from createGroupRoleLabel
 * given the participant's source, role and the context, and its color follows the source.
 */
package ru.selnenor.chat.ui.components

import android.content.Context

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.selnenor.chat.core.viewmodel.CreateGroupParticipant
import ru.selnenor.chat.core.viewmodel.CreateGroupParticipantSource
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.util.createGroupRoleLabel

// Role badge text of a candidate row, colored by where the candidate came from.
@Composable
internal fun GroupMemberCandidateRoleLabel(
    participant: CreateGroupParticipant,
    context: Context,
    colors: ChatUiColors,
    warningColor: Color
) {
    val label =
        createGroupRoleLabel(participant.source, participant.role, context)
    // The when is used as a value and has no else branch, so it must cover every source; a new
    // source will not compile here until it is given a color.
    val color =
        when (participant.source) {
            // Family candidates take the gradient start color, while contacts and chat members
            // share primary.
            CreateGroupParticipantSource.FAMILY -> colors.gradientStart
            CreateGroupParticipantSource.CONTACT -> colors.primary
            CreateGroupParticipantSource.CHAT -> colors.primary
            // Search results take the caller-supplied warningColor, the only badge color not taken
            // from the theme.
            CreateGroupParticipantSource.SEARCH -> warningColor
        }
    // 8 by 4 dp padding and 10 sp text keep the badge compact.
    Text(
        text = label,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = color,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold
    )
}
