/*
 * Builds the attach sheet from two sources. One is a single MediaStore query for recent photos and
 * videos, run off the main thread when the sheet first appears; the other is a fixed list of
 * action rows. The sheet keeps the loaded items and an ordered list of picked Uris as local state.
 * Each grid tile looks up its own position in that list and toggles itself in or out. The send
 * button hands a copy of the picked Uris to onRecentMedia, while every other option goes straight
 * to its own callback. loadRecentMedia turns each MediaStore row into a content Uri under the
 * image or video collection.
 */
package ru.selnenor.chat.ui.components

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

/** How many of the newest photos and videos the sheet offers for a quick pick. */
private const val RECENT_MEDIA_LIMIT = 60

/**
 * Bottom sheet behind the attach button. The top shows the camera tile and the newest photos and
 * videos of the device; tapping them builds an ordered selection that goes out with one tap on
 * the send button. Below are the ways to attach: camera, gallery, video, file, location, poll and
 * checklist. Each option reports through its own callback; the caller closes the sheet.
 */
@Composable
fun AttachmentOptionsSheet(
    colors: ChatUiColors,
    onCamera: () -> Unit,
    onImage: () -> Unit,
    onVideo: () -> Unit,
    onFile: () -> Unit,
    onRecentMedia: (List<Uri>) -> Unit,
    onPoll: () -> Unit,
    onChecklist: () -> Unit,
    onLocation: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Default sheet state, unlike the composer sheet, so this sheet can also rest partly expanded.
    val sheetState = rememberModalBottomSheetState()
    // Starts empty, so the grid stays hidden until the query returns. It is not queried again
    // while the sheet stays on screen.
    var recentMedia by remember { mutableStateOf<List<RecentMediaItem>>(emptyList()) }
    // Taps append, so the order of the selection is the order the files go out in.
    val selected = remember { mutableStateListOf<Uri>() }
    // Keyed on Unit, so the query runs once each time the sheet enters composition and is
    // cancelled if the sheet leaves before it finishes.
    LaunchedEffect(Unit) {
        recentMedia = loadRecentMedia(context, RECENT_MEDIA_LIMIT)
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colors.dialogBg,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(bottom = 8.dp),
        ) {
            // Without access to the media store the grid is left out and the rows below remain.
            if (recentMedia.isNotEmpty()) {
                // The grid has a fixed 200dp height and scrolls inside the sheet. It has four
                // columns and at most 61 cells: the camera tile plus up to RECENT_MEDIA_LIMIT
                // media tiles.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(4),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp)
                        .padding(horizontal = 6.dp),
                    contentPadding = PaddingValues(2.dp),
                ) {
                    // The camera tile is always the first cell, so it appears whenever the grid
                    // does.
                    item(key = "camera") {
                        with(AttachmentCameraItem(colors, onCamera)) { Content() }
                    }
                    // The key is the Uri string, and each MediaStore row has its own id. A toggle
                    // removes the Uri if it is already picked and appends it otherwise. Removing
                    // one shifts every later pick down: after picking A, B and C, unpicking A
                    // makes B number 1 and C number 2.
                    items(recentMedia, key = { it.uri.toString() }) { item ->
                        RecentMediaTile(
                            item = item,
                            selectedIndex = selected.indexOf(item.uri),
                            colors = colors,
                            onToggle = {
                                if (!selected.remove(item.uri)) selected.add(item.uri)
                            },
                        )
                    }
                }
            }
            // The button is shown only while at least one item is picked. toList hands the
            // callback a plain copy instead of the live state list.
            if (selected.isNotEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(colors.primary)
                        .clickable { onRecentMedia(selected.toList()) }
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The count goes in parentheses after the localised label, so three picks show
                    // the label followed by " (3)".
                    Text(
                        text = stringResource(R.string.chat_attach_send_count) + " (${selected.size})",
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            // The rows appear on screen in this order. The camera row calls the same onCamera as
            // the camera tile in the grid.
            Column(modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp)) {
                AttachmentActionRowItem(Icons.Default.PhotoCamera, R.string.chat_attach_camera, onCamera)
                AttachmentActionRowItem(Icons.Default.GridView, R.string.chat_attach_gallery, onImage)
                AttachmentActionRowItem(Icons.Default.Videocam, R.string.chat_media_video, onVideo)
                AttachmentActionRowItem(Icons.Default.InsertDriveFile, R.string.chat_attachment_file, onFile)
                AttachmentActionRowItem(Icons.Default.LocationOn, R.string.chat_attach_location, onLocation)
                AttachmentActionRowItem(Icons.Default.BarChart, R.string.chat_attach_poll, onPoll)
                AttachmentActionRowItem(Icons.Default.Checklist, R.string.chat_attach_checklist, onChecklist)
            }
        }
    }
}

/**
 * One square of the recent-media grid. A selected tile shows its place in the selection, so the
 * send order is visible; an unselected one shows an empty ring.
 */
@Composable
private fun RecentMediaTile(
    item: RecentMediaItem,
    selectedIndex: Int,
    colors: ChatUiColors,
    onToggle: () -> Unit,
) {
    // indexOf gives -1 for a Uri that is not picked, so any index of zero or more means the tile
    // is selected.
    val isSelected = selectedIndex >= 0
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .padding(3.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(colors.surfaceVariant)
            .clickable(onClick = onToggle),
    ) {
        // The thumbnail is loaded straight from the content Uri. It has no description; the play
        // icon below marks videos.
        AsyncImage(model = item.uri, contentDescription = null, modifier = Modifier.fillMaxSize())
        if (item.isVideo) {
            Icon(
                Icons.Default.PlayArrow,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(26.dp),
                tint = Color.White,
            )
        }
        // The badge is filled with the primary colour when picked; otherwise it is a translucent
        // dark circle with a white ring.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(5.dp)
                .size(22.dp)
                .clip(CircleShape)
                .background(if (isSelected) colors.primary else Color.Black.copy(alpha = 0.3f))
                .then(if (isSelected) Modifier else Modifier.border(1.5.dp, Color.White, CircleShape)),
            contentAlignment = Alignment.Center,
        ) {
            if (isSelected) {
                // Indexes 0 to 8 show the numbers 1 to 9. From the tenth pick on, the badge shows
                // a check mark instead, so it never holds two digits.
                if (selectedIndex < 9) {
                    Text(text = "${selectedIndex + 1}", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                } else {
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

/**
 * The newest photos and videos of the shared storage, newest first. Without the media permission,
 * or when the store cannot be read, the list is empty rather than an error.
 */
private suspend fun loadRecentMedia(context: Context, limit: Int): List<RecentMediaItem> =
    withContext(Dispatchers.IO) {
        // The files table mixes every kind of media, so the type column is both read and filtered
        // on.
        val mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            mediaType,
            MediaStore.Files.FileColumns.DATE_ADDED,
        )
        // The two placeholders are bound to the image and video type codes, so audio, documents
        // and other files are left out.
        val selection = "$mediaType=? OR $mediaType=?"
        val args = arrayOf(
            MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
            MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString(),
        )
        // Any exception from the query, such as a SecurityException when the permission is
        // missing, becomes null and then an empty list. A null cursor ends the same way.
        runCatching {
            // Sorting by DATE_ADDED descending puts the newest rows first, so the cap below keeps
            // the newest ones.
            context.contentResolver.query(
                MediaStore.Files.getContentUri("external"),
                projection,
                selection,
                args,
                "${MediaStore.Files.FileColumns.DATE_ADDED} DESC",
            )?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
                val typeColumn = cursor.getColumnIndexOrThrow(mediaType)
                val dateColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED)
                val result = ArrayList<RecentMediaItem>()
                // The query has no limit of its own, so the cap is applied here. With a limit of
                // 60, the loop stops once result holds 60 items, however many rows the store has.
                while (cursor.moveToNext() && result.size < limit) {
                    val id = cursor.getLong(idColumn)
                    // Any row that is not a video is treated as an image, since only those two
                    // types pass the selection.
                    val isVideo = cursor.getInt(typeColumn) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                    // The row id from the files table is appended to the image or video collection
                    // Uri that matches its type, not to the files Uri it was read from.
                    val base = if (isVideo) {
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    } else {
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    }
                    // Each item carries its DATE_ADDED value along with the Uri and the video
                    // flag.
                    result += RecentMediaItem(ContentUris.withAppendedId(base, id), isVideo, cursor.getLong(dateColumn))
                }
                // An empty store gives an empty list here, the same result the caller gets from a
                // failure.
                result
            }
        }.getOrNull().orEmpty()
    }
