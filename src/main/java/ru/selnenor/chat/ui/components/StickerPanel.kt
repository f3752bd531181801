/*
 * Shows a grid of stickers stored in the app's assets and reports the one the user taps to the
 * caller. StickerPanelContent gets its list once from loadStickerPaths. That function reads the
 * pack manifest, or else lists the pack directory, and returns paths relative to the assets root,
 * such as "stickers/default/cat.webp". Each cell loads its image through Coil from the
 * android_asset file URI and passes the same relative path to onStickerPicked. With no stickers, a
 * centred message replaces the grid.
 */
package ru.selnenor.chat.ui.components

import android.content.res.AssetManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

private const val STICKER_PACK_DIR = "stickers/default"
private const val STICKER_PACK_MANIFEST = "$STICKER_PACK_DIR/pack.txt"

@Composable
fun StickerPanelContent(
    colors: ChatUiColors,
    onStickerPicked: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The list is read during the first composition and kept across recompositions, so the assets
    // are not re-read each time the panel redraws.
    val stickerPaths = remember {
        loadStickerPaths(context.assets)
    }

    if (stickerPaths.isEmpty()) {
        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(R.string.chat_sticker_empty),
                color = colors.textSecondary,
                fontSize = 14.sp,
            )
        }
        return
    }

    // Adaptive columns fit as many cells of at least 84dp as the width allows. For example, 344dp
    // of usable width gives three columns, because four cells plus 4dp gaps would need 348dp.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 84.dp),
        modifier = modifier
            .fillMaxSize()
            .background(colors.surfaceVariant),
        contentPadding = PaddingValues(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        items(
            items = stickerPaths,
            key = { it },
        ) { relativePath ->
            val request = ImageRequest.Builder(context)
                .data("file:///android_asset/$relativePath")
                .crossfade(true)
                .build()
            // The aspect ratio makes each cell square. The padding is applied after clickable, so
            // the whole square stays tappable while the image is inset.
            AsyncImage(
                model = request,
                contentDescription = null,
                modifier = Modifier
                    .aspectRatio(1f)
                    .clickable { onStickerPicked(relativePath) }
                    .padding(6.dp),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/**
 * Порядок берётся из `pack.txt` (пустые строки и строки с `#` пропускаются).
 * Fallback — алфавитный листинг .webp из assets/stickers/default, если `pack.txt`
 * не прочитался или пуст.
 */
private fun loadStickerPaths(assets: AssetManager): List<String> {
    val fromManifest = runCatching {
        // useLines closes the reader, and runCatching turns a missing or unreadable manifest into
        // null, which leads to the fallback.
        assets.open(STICKER_PACK_MANIFEST).bufferedReader().useLines { lines ->
            lines
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
                .map { "$STICKER_PACK_DIR/$it" }
                .toList()
        }
    }.getOrNull()

    // A manifest holding only comments or blank lines gives an empty list and also falls through
    // to the directory listing.
    if (!fromManifest.isNullOrEmpty()) return fromManifest

    return runCatching {
        // sorted() compares strings by character code, so "B.webp" comes before "a.webp".
        assets.list(STICKER_PACK_DIR)
            .orEmpty()
            .filter { it.endsWith(".webp", ignoreCase = true) }
            .sorted()
            .map { "$STICKER_PACK_DIR/$it" }
    }.getOrElse { emptyList() }
}
