/*
 * Renders attachment UI in Compose: an adapter that draws one pending-attachment thumbnail per
 * list index, the sheet body with recent media and action rows, and a reusable tappable action
 * row. The thumbnail adapter takes a PendingChatAttachment out of an untyped list by index and
 * hands AttachmentThumbnail a remove callback bound to that attachment. The sheet body shows a
 * loading spinner, a four-column grid of recent media, or nothing in that area, and then always
 * draws a set of action rows chosen by the variant. Selection state lives in the caller's
 * SnapshotStateList of URIs, which the grid both reads and changes, so the order of that list is
 * the order in which items were picked.
 */
package ru.selnenor.chat.ui.components

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ru.selnenor.chat.core.model.PendingChatAttachment
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.theme.LocalChatUiColors

/**
 * One thumbnail of the attachment composer row, built for the item at a position in [items].
 */
internal class AttachmentItemContent(
    private val items: List<Any>,
    private val colors: ChatUiColors,
    private val onRemove: (PendingChatAttachment) -> Unit,
) {

    /**
     * Called once per position with the lazy item scope and an index; scope is not used here. The
     * element at index is cast to PendingChatAttachment, so every element of items that is drawn
     * must be one, or the cast throws ClassCastException.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val attachment = items[index] as PendingChatAttachment
        val chatColors = colors
        // The remove lambda is remembered with the callback and the attachment as keys, so a new
        // lambda is made only when one of them changes, not on every recomposition.
        val remove = remember(onRemove, attachment) {
            { onRemove(attachment) }
        }
        AttachmentThumbnail(attachment, chatColors, remove)
    }
}

/**
 * selectedOrder is shared with the caller and changed in place by the grid. selectionLimit is
 * checked only when adding, so a list that is already over the limit is left as it is and can only
 * shrink.
 */
@Composable
private fun AttachmentSheetContent(
    paddingValues: PaddingValues,
    recentMedia: List<RecentMediaItem>,
    isLoading: Boolean,
    selectedOrder: SnapshotStateList<Uri>,
    selectionLimit: Int,
    variant: AttachmentOptionsVariant,
    onCameraClick: () -> Unit,
    onFilesClick: () -> Unit,
    onGalleryClick: () -> Unit,
    onTakePhotoClick: () -> Unit,
    onStartVoiceClick: () -> Unit,
) {
    val colors = LocalChatUiColors.current
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(paddingValues),
    ) {
        // Branch order matters: while isLoading is true the spinner shows even if recentMedia
        // already has items. When not loading and the list is empty, no branch matches and only
        // the action rows below are drawn.
        when {
            isLoading -> {
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(160.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(strokeWidth = 2.dp)
                }
            }

            recentMedia.isNotEmpty() -> {
                // The height is fixed at 200 dp, so rows beyond what fits scroll inside the grid
                // instead of making the sheet taller.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(4),
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(200.dp)
                            .padding(horizontal = 6.dp),
                    contentPadding = PaddingValues(2.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalArrangement = Arrangement.Top,
                ) {
                    // isSelected is read from the shared list on each recomposition, so a
                    // selection changed elsewhere also shows in the grid.
                    items(recentMedia) { item ->
                        val isSelected = selectedOrder.contains(item.uri)
                        Box(
                            modifier =
                                Modifier
                                    .aspectRatio(1f)
                                    .padding(3.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(colors.surfaceVariant)
                                    .clickable(
                                        onClick =
                                            remember(isSelected, item, selectionLimit) {
                                                {
                                                    // Toggles the item in the selection
                                                    if (isSelected) {
                                                        // Removing by URI shifts later entries down by one,
                                                        // so the remaining URIs keep their relative pick
                                                        // order.
                                                        selectedOrder.remove(item.uri)
                                                    } else if (selectedOrder.size < selectionLimit) {
                                                        // New picks are appended, so a URI's position is its
                                                        // pick order. For example, with selectionLimit 3 and
                                                        // three URIs already picked, size 3 is not below 3,
                                                        // so tapping an unselected cell does nothing.
                                                        selectedOrder.add(item.uri)
                                                    }
                                                }
                                            },
                                    ),
                        ) {
                            // No content description is given, so screen readers skip the preview;
                            // only the check mark of a selected cell has a label.
                            AsyncImage(
                                model = item.uri,
                                contentDescription = null,
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .aspectRatio(1f),
                            )
                            // Videos get a centered white play glyph over the preview; other items
                            // show only the image.
                            if (item.isVideo) {
                                Icon(
                                    Icons.Default.PlayArrow,
                                    contentDescription = null,
                                    tint = Color.White,
                                    modifier =
                                        Modifier
                                            .align(Alignment.Center)
                                            .size(26.dp),
                                )
                            }
                            // Selection badge in the top-end corner. When selected it is filled
                            // with the primary color and shows a check. Otherwise it is a
                            // translucent black circle with a 1.5 dp white ring and no content.
                            Box(
                                modifier =
                                    Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(5.dp)
                                        .size(22.dp)
                                        .clip(CircleShape)
                                        .background(
                                            if (isSelected) {
                                                colors.primary
                                            } else {
                                                Color.Black.copy(alpha = 0.3f)
                                            },
                                        ).then(
                                            if (!isSelected) {
                                                Modifier.border(
                                                    1.5.dp,
                                                    Color.White,
                                                    CircleShape,
                                                )
                                            } else {
                                                Modifier
                                            },
                                        ),
                                contentAlignment = Alignment.Center,
                            ) {
                                if (isSelected) {
                                    Icon(
                                        Icons.Default.Check,
                                        contentDescription = stringResource(R.string.chat_bubble_selected),
                                        modifier = Modifier.size(15.dp),
                                        tint = Color.White,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // The action rows are drawn below the grid area in every case, including while loading and
        // when there is no recent media.
        Column(modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp)) {
            // The Full variant lists six rows. Any other variant lists three: take photo, gallery
            // and start voice recording.
            if (variant == AttachmentOptionsVariant.Full) {
                AttachmentActionRowItem(Icons.Default.GridView, R.string.chat_attachment_gallery, onGalleryClick)
                AttachmentActionRowItem(Icons.Default.InsertDriveFile, R.string.chat_attachment_file, onFilesClick)
                AttachmentActionRowItem(Icons.Default.LocationOn, R.string.chat_attachment_location) { }
                AttachmentActionRowItem(Icons.Default.Videocam, R.string.chat_attachment_camera, onCameraClick)
                AttachmentActionRowItem(Icons.Default.AutoAwesome, R.string.chat_attachment_gifts) { }
                AttachmentActionRowItem(Icons.Default.BarChart, R.string.chat_attachment_poll) { }
            } else {
                AttachmentActionRowItem(Icons.Default.PhotoCamera, R.string.chat_attachment_take_photo, onTakePhotoClick)
                AttachmentActionRowItem(Icons.Default.GridView, R.string.chat_attachment_gallery, onGalleryClick)
                AttachmentActionRowItem(Icons.Default.Mic, R.string.chat_voice_start_recording, onStartVoiceClick)
            }
        }
    }
}

/**
 * Lays out an icon and a label in one row. Both the row and the icon button call the same onClick,
 * so a tap on either starts the same action.
 */
@Composable
internal fun AttachmentActionRowItem(
    icon: ImageVector,
    labelRes: Int,
    onClick: () -> Unit,
) {
    // clip comes before clickable so the tap ripple stays inside the 12 dp rounded corners.
    // padding comes after clickable, so the padded area is still part of the tap target.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable(onClick = onClick)
                .background(Color.Transparent)
                .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The whole row takes the tap, its label included.
        IconButton(onClick = onClick) {
            // The icon has no description of its own; the label text next to it names the action.
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.width(8.dp))
        Text(
            stringResource(labelRes),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp,
        )
    }
}
