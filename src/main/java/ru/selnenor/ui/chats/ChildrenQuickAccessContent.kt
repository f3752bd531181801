/*
 * Shows a list of children either as a horizontally scrolling row of tappable avatars with names,
 * when expanded is true, or as a compact cluster of at most three overlapping avatars. Only the
 * expanded row reacts to clicks, passing the tapped Child to onChildClick; colors supplies the
 * name text color and the ring behind each collapsed avatar.
 */
package ru.selnenor.ui.chats

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import ru.selnenor.data.model.Child
import ru.selnenor.ui.theme.AppColors

@Composable
internal fun AnimatedContentScope.ChildrenQuickAccessContent(
    expanded: Boolean,
    children: List<Child>,
    onChildClick: (Child) -> Unit,
    colors: AppColors,
) {
    if (expanded) {
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            items(children.size) { index ->
                val child = children[index]
                // Keyed on both the callback and the child, so the same click lambda is reused
                // across recompositions and rebuilt only when either of them changes.
                val onClickAction = remember(onChildClick, child) { { onChildClick.invoke(child) } }
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                    modifier = Modifier
                        .clickable(onClick = onClickAction)
                        .padding(vertical = 8.dp)
                ) {
                    ChildAvatar(child, size = 60.dp, textSize = 22.sp)
                    Spacer(Modifier.height(6.dp))
                    // An empty name falls back to the first eight characters of the email, or the
                    // whole email if it is shorter; the 72 dp width cap then ellipsizes a long
                    // name on its single line.
                    val nameText = child.name.ifEmpty { child.email.take(8) }
                    Text(
                        text = nameText,
                        color = colors.textPrimary,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.widthIn(max = 72.dp)
                    )
                }
            }
        }
    } else {
        // Children past the third are not shown; an empty list leaves only the blank 48 dp box.
        val displayChildren = children.take(3)
        Box(
            modifier = Modifier
                .height(48.dp)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // Up to three avatars overlap around the center; the middle one is drawn on top.
            displayChildren.forEachIndexed { index, child ->
                val offset = when (index) {
                    // Worked offsets: one child sits at 0 dp; two children sit at -24 and +24 dp;
                    // three sit at -24, 0 and +24 dp, so the cluster stays centered in every case.
                    // The zIndex below stacks index 1 highest, then index 0, with index 2 lowest.
                    0 -> if (displayChildren.size > 1) (-24).dp else 0.dp
                    1 -> if (displayChildren.size > 2) 0.dp else 24.dp
                    else -> 24.dp
                }
                // Clipping to a circle over the scaffold color with 2 dp padding leaves a
                // scaffold-colored ring around each avatar, which sets apart the edges where
                // avatars overlap.
                Box(
                    contentAlignment = Alignment.TopStart,
                    modifier = Modifier
                        .offset(x = offset)
                        .zIndex(if (index == 1) 2f else if (index == 0) 1f else 0f)
                        .clip(CircleShape)
                        .background(colors.scaffold)
                        .padding(2.dp)
                ) {
                    ChildAvatar(child, size = 36.dp, textSize = 14.sp)
                }
            }
        }
    }
}
