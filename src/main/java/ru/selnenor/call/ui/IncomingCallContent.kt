/*
 * Renders the incoming-call screen and starts a one-shot ring timer. The composable stacks a
 * gradient backdrop, a centred column (avatar initial, title, optional subtitle, call-kind label,
 * optional notice) and a bottom row with two AnswerButtons. Each button passes its tap straight to
 * onDecline or onAccept. The screen keeps no call state of its own: it shows what the caller
 * passes in and reports taps and the timeout back.
 */
package ru.selnenor.call.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * The incoming-call screen: avatar letter, [title] (caller, or the room of a group call), an
 * optional [subtitle], the call kind, the first-contact notice while [showWeakNetwork] is set, and
 * the decline/accept buttons. After [IncomingCallActivity.CALL_TIMEOUT_MS] of ringing without an
 * answer it calls [onRingTimeout] once.
 */
@Composable
internal fun IncomingCallContent(
    title: String,
    callType: String,
    showWeakNetwork: Boolean,
    avatarColor: Color,
    isGroupCall: Boolean,
    subtitle: String,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    onRingTimeout: () -> Unit,
) {
    // rememberUpdatedState lets the timer started once below call whichever onRingTimeout the
    // latest recomposition passed, not the lambda captured on first composition.
    val timeout by rememberUpdatedState(onRingTimeout)
    // Keyed on Unit, the timer starts when the content enters composition and is not restarted by
    // recompositions. It is cancelled if the content leaves composition first, so onRingTimeout
    // fires at most once per appearance.
    LaunchedEffect(Unit) {
        delay(IncomingCallActivity.CALL_TIMEOUT_MS)
        timeout()
    }
    // Group checks come first. A group video call gets the group-video label; a non-group "video"
    // gets the incoming-video label; every other callType, unknown values included, falls to
    // audio.
    val kind = stringResource(
        when {
            isGroupCall && callType == "video" -> R.string.call_type_group_video
            isGroupCall -> R.string.call_type_group_audio
            callType == "video" -> R.string.call_status_incoming_video
            else -> R.string.call_status_incoming_audio
        },
    )
    // The Box lets the info column sit at the top while the button row aligns itself to the bottom
    // independently.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF1B2433), Color(0xFF0D1117)))),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 96.dp, start = 24.dp, end = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(112.dp)
                    .clip(CircleShape)
                    .background(avatarColor),
                contentAlignment = Alignment.Center,
            ) {
                // Shows the first character of the trimmed title in upper case. For example "
                // anna" gives "A"; a blank title leaves the circle empty.
                Text(
                    text = title.trim().take(1).uppercase(),
                    color = Color.White,
                    fontSize = 44.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.height(24.dp))
            Text(
                text = title,
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            // A blank subtitle drops both the spacer and the text, so the gap above the call-kind
            // label stays 8.dp.
            if (subtitle.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(text = subtitle, color = Color.White.copy(alpha = 0.8f), fontSize = 16.sp, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(8.dp))
            Text(text = kind, color = Color.White.copy(alpha = 0.7f), fontSize = 15.sp)
            // The notice, with its spacer, is added only while showWeakNetwork is true, so
            // toggling it shifts nothing else in the column.
            if (showWeakNetwork) {
                Spacer(Modifier.height(16.dp))
                Text(
                    text = stringResource(R.string.call_incoming_pending_first_contact),
                    color = Color(0xFFFFC107),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(bottom = 72.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            // Row order with SpaceEvenly puts decline on the left and accept on the right.
            AnswerButton(Icons.Filled.CallEnd, stringResource(R.string.call_decline), Color(0xFFE53935), onDecline)
            AnswerButton(Icons.Filled.Call, stringResource(R.string.call_accept), Color(0xFF43A047), onAccept)
        }
    }
}

/** One round answer button with its label below. */
@Composable
private fun AnswerButton(icon: ImageVector, label: String, color: Color, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        IconButton(
            onClick = onClick,
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(color),
        ) {
            // The label doubles as contentDescription, so accessibility services read the same
            // words shown under the button.
            Icon(imageVector = icon, contentDescription = label, tint = Color.White, modifier = Modifier.size(32.dp))
        }
        Spacer(Modifier.height(8.dp))
        Text(text = label, color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
    }
}
