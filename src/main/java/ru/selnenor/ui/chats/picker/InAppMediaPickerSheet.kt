/*
 * Shows a bottom sheet where the user picks one photo or video from the device's media store. The
 * media query runs once per kind inside remember and turns each row id into a content Uri tagged
 * with the matching kind. The sheet then shows a header and either an empty-state message or a
 * tappable thumbnail grid. A tap on a thumbnail only calls onSelected, so hiding the sheet is left
 * to the caller's own state and onDismiss.
 */
package ru.selnenor.ui.chats.picker

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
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
import ru.selnenor.R
import ru.selnenor.chat.ui.util.localePopupProviders

/**
 * In-app выбор фото или видео в ModalBottomSheet.
 *
 * Сетка 3-в-ряд из последних элементов MediaStore
 * (`MediaStore.{Images|Video}.Media.EXTERNAL_CONTENT_URI`, не более 60,
 * новые первыми по `date_added`). Тап по элементу отдаёт его `Uri` в `onSelected`.
 */
@Composable
fun InAppMediaPickerSheet(
    kind: MediaPickerKind,
    onSelected: (Uri) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // skipPartiallyExpanded = true opens the sheet straight to full height, with no half-expanded
    // stop in between.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val ltr = localePopupProviders()

    // Список загружается заново при смене kind; ошибки запроса дают пустой или неполный список.
    val items = remember(kind) {
        // The query runs synchronously inside composition, on first display and again whenever
        // kind changes.
        buildList<MediaItem> {
            runCatching {
                // The collection Uri and the item kind are both picked from the same kind, so
                // every item's Uri always matches its Kind.
                val uri = when (kind) {
                    MediaPickerKind.Image -> android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    MediaPickerKind.Video -> android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                }
                val type = when (kind) {
                    MediaPickerKind.Image -> MediaItem.Kind.Image
                    MediaPickerKind.Video -> MediaItem.Kind.Video
                }
                // Only _ID is read because the item Uri is built from it. With null selection,
                // every row in the collection is a candidate. If query returns null, use is
                // skipped and the list stays empty.
                context.contentResolver.query(
                    uri,
                    arrayOf(android.provider.MediaStore.MediaColumns._ID),
                    null,
                    null,
                    "${android.provider.MediaStore.MediaColumns.DATE_ADDED} DESC",
                )?.use { cursor ->
                    val idColumn = cursor.getColumnIndexOrThrow(android.provider.MediaStore.MediaColumns._ID)
                    var count = 0
                    // Example: with 75 rows the loop adds the first 60 and stops once count
                    // reaches 60. With 10 rows it stops when moveToNext returns false.
                    while (cursor.moveToNext() && count < 60) {
                        val rowId = cursor.getLong(idColumn)
                        // withAppendedId turns row id 42 into the collection Uri with /42
                        // appended. That Uri is the value passed to onSelected and the model
                        // loaded by AsyncImage.
                        add(MediaItem(
                            uri = android.content.ContentUris.withAppendedId(uri, rowId),
                            kind = type,
                        ))
                        count++
                    }
                }
            }
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        CompositionLocalProvider(*ltr) {
            Column(
                modifier = Modifier.padding(bottom = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The header icon follows the same kind switch as the title text below it.
                    val icon = when (kind) {
                        MediaPickerKind.Image -> Icons.Default.Image
                        MediaPickerKind.Video -> Icons.Default.PlayArrow
                    }
                    androidx.compose.material3.Icon(
                        imageVector = icon,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Spacer(Modifier.size(8.dp))
                    Text(
                        text = when (kind) {
                            MediaPickerKind.Image -> stringResource(R.string.picker_select_photo)
                            MediaPickerKind.Video -> stringResource(R.string.picker_select_video)
                        },
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }

                // This branch covers an empty collection, a null cursor and a query that threw
                // before adding anything.
                if (items.isEmpty()) {
                    Text(
                        text = when (kind) {
                            MediaPickerKind.Image -> stringResource(R.string.picker_empty_photo)
                            MediaPickerKind.Video -> stringResource(R.string.picker_empty_video)
                        },
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 24.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                } else {
                    // heightIn(max = 540.dp) caps the grid's height, so the up to 20 rows (60
                    // items over 3 columns) scroll inside the sheet rather than stretching it.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(3),
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 540.dp)
                            .padding(horizontal = 4.dp),
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(2.dp),
                    ) {
                        // Keys must be unique in a lazy grid. The Uri string is unique because
                        // each row id appears once in one collection, so item identity stays
                        // stable across recompositions.
                        items(count = items.size, key = { index -> items[index].uri.toString() }) { index ->
                            val item = items[index]
                            // aspectRatio(1f) keeps cells square. Padding comes before clip so the
                            // gap lies outside the rounded corners, and clickable comes after clip
                            // so its touch area and ripple follow the rounded shape.
                            Box(
                                modifier = Modifier
                                    .aspectRatio(1f)
                                    .padding(2.dp)
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(Color.DarkGray)
                                    .clickable { onSelected(item.uri) },
                                contentAlignment = Alignment.TopStart,
                            ) {
                                // Coil loads the thumbnail from the content Uri. The dark gray
                                // background stays visible while it loads or if loading fails.
                                AsyncImage(
                                    model = item.uri,
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                                // The centered play icon marks videos. Since one sheet holds only
                                // one kind, either every cell shows it or none does.
                                if (item.kind == MediaItem.Kind.Video) {
                                    androidx.compose.material3.Icon(
                                        imageVector = Icons.Default.PlayArrow,
                                        contentDescription = null,
                                        modifier = Modifier
                                            .align(Alignment.Center)
                                            .size(28.dp),
                                        tint = Color.White,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
