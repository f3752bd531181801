/*
 * Renders a poll inside a chat message bubble, switching between a voting view and a results view.
 * ChatPollContent picks the view from whether the user has voted or the poll is closed. It then
 * draws each option with PollVoteRow or PollResultRow, followed by a footer with the voter count
 * and the message timestamp. In single-choice polls a tap votes at once. In multiple-choice polls
 * taps toggle a local selection that the Vote button submits. Result rows show a rounded
 * percentage and an animated bar sized by the option's share of all voters.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import ru.selnenor.chat.core.model.Poll
import ru.selnenor.chat.core.model.PollOption
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

@Composable
fun ChatPollContent(
    poll: Poll,
    isOutgoing: Boolean,
    colors: ChatUiColors,
    createdAt: String,
    status: String,
    onVote: (List<String>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Once the user has voted or the poll is closed, only result rows are drawn, so voting is no
    // longer offered from this bubble.
    val showResults = poll.hasVoted || poll.isClosed
    // The selection is remembered per poll id, so it survives recomposition but starts empty when
    // a different poll is shown here. Only the multiple-choice path reads or changes it.
    var selected = remember(poll.id) { mutableStateListOf<String>() }
    val totalVoters = poll.totalVoterCount

    Column(
        modifier = modifier.widthIn(min = 220.dp).fillMaxWidth(),
    ) {
        // The header string resource is chosen by whether the poll allows multiple answers.
        Text(
            text = stringResource(
                if (poll.allowsMultiple) R.string.chat_poll_anonymous_multiple
                else R.string.chat_poll_anonymous,
            ),
            style = MaterialTheme.typography.labelSmall,
            color = colors.textSecondary,
        )
        Spacer(Modifier.height(3.dp))
        Text(
            text = poll.question,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            color = colors.textPrimary,
        )
        Spacer(Modifier.height(10.dp))
        poll.optionsOrEmpty.forEach { option ->
            val mine = option.id in poll.myVotes
            if (showResults) {
                // The fraction is the option's share of all voters, for example 3 of 12 voters
                // gives 0.25. When no one has voted it is 0 instead of dividing by zero, so every
                // bar is empty.
                PollResultRow(
                    text = option.text,
                    voterCount = option.voterCount,
                    fraction = if (totalVoters > 0) option.voterCount.toFloat() / totalVoters else 0f,
                    isMyVote = mine,
                    colors = colors,
                )
            } else {
                // In multiple-choice polls a tap adds or removes the option id in the local
                // selection without voting. In single-choice polls a tap submits that one id right
                // away.
                PollVoteRow(
                    text = option.text,
                    allowsMultiple = poll.allowsMultiple,
                    selected = option.id in selected,
                    colors = colors,
                    onClick = {
                        if (poll.allowsMultiple) {
                            if (option.id in selected) selected.remove(option.id) else selected.add(option.id)
                        } else {
                            onVote(listOf(option.id))
                        }
                    },
                )
            }
            Spacer(Modifier.height(6.dp))
        }
        // The button appears only while voting in a multiple-choice poll. It is disabled when
        // nothing is selected, and the click is also guarded, so onVote always gets at least one
        // id. It receives a copy of the selection list rather than the live state list.
        if (!showResults && poll.allowsMultiple) {
            TextButton(
                onClick = { if (selected.isNotEmpty()) onVote(selected.toList()) },
                modifier = Modifier.fillMaxWidth(),
                enabled = selected.isNotEmpty(),
            ) {
                Text(stringResource(R.string.chat_poll_vote), color = colors.accent)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // With zero voters a fixed string is shown. Otherwise the plural resource gets the
            // count both to choose the plural form and as its format argument.
            Text(
                text = if (totalVoters == 0) stringResource(R.string.chat_poll_no_votes)
                else pluralStringResource(R.plurals.chat_poll_voters, totalVoters, totalVoters),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelSmall,
                color = colors.textSecondary,
            )
            // The timestamp and delivery status sit at the right end, bottom-aligned with the
            // voter count, which takes the remaining width.
            ChatMessageTimestamp(createdAt, isOutgoing, status, colors)
        }
    }
}

@Composable
private fun PollVoteRow(
    text: String,
    allowsMultiple: Boolean,
    selected: Boolean,
    colors: ChatUiColors,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A rounded square marks multiple-choice options like a checkbox, and a circle marks
        // single-choice options like a radio button.
        val shape = if (allowsMultiple) RoundedCornerShape(5.dp) else CircleShape
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(shape)
                .background(if (selected) colors.accent else colors.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            // The check mark is drawn only for a selected option, tinted with the surface colour
            // over the accent-filled box.
            if (selected) {
                Icon(
                    Icons.Filled.Check,
                    contentDescription = null,
                    tint = colors.surface,
                    modifier = Modifier.size(14.dp),
                )
            }
        }
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = colors.textPrimary,
        )
    }
}

@Composable
private fun PollResultRow(
    text: String,
    voterCount: Int,
    fraction: Float,
    isMyVote: Boolean,
    colors: ChatUiColors,
) {
    // The percentage uses the unclamped fraction and rounds to the nearest whole number, so 0.125
    // gives 12.5 and then 13%.
    val percent = (fraction * 100).roundToInt()
    // The bar width animates over 350 ms toward the fraction clamped to 0..1, which keeps the
    // value passed to fillMaxWidth within its valid range.
    val animated by animateFloatAsState(
        targetValue = fraction.coerceIn(0f, 1f),
        animationSpec = tween(durationMillis = 350),
        label = "poll_bar",
    )
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The minimum width keeps the option text lined up across rows even when percentages
            // have different lengths, such as 5% and 100%.
            Text(
                text = "$percent%",
                modifier = Modifier.widthIn(min = 36.dp),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                color = colors.textSecondary,
            )
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                color = colors.textPrimary,
            )
            // The check icon marks the option the user voted for and carries an accessibility
            // description.
            if (isMyVote) {
                Icon(
                    Icons.Filled.Check,
                    contentDescription = stringResource(R.string.chat_poll_your_vote),
                    tint = colors.accent,
                    modifier = Modifier.size(16.dp),
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        // The outer box draws the full-width grey track. The inner box fills the animated fraction
        // of it in the accent colour, using the same corner radius so both ends stay rounded.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(colors.surfaceVariant),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(animated)
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(colors.accent),
            )
        }
    }
}
