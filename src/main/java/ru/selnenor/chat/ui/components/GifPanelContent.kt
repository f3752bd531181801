/*
 * Keeps the query, the loaded GIFs, the next offset and the loading and failure flags in
 * remembered state, which resets when the panel leaves composition. Three effects share that
 * state: one restarts from offset 0 whenever the query text changes, one appends a further page
 * each time pageRequest grows, and one watches the grid's scroll position and bumps pageRequest
 * near the end. The body chooses among a spinner, an error, an empty message and the grid from the
 * list and those flags.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import ru.selnenor.chat.core.model.GifItem
import ru.selnenor.chat.core.model.GifPage
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

/** Pause after the last keystroke before a GIF search goes out. */
private const val GIF_SEARCH_DEBOUNCE_MS = 400L

/**
 * GIF tab of the input panel: a search field over a grid of GIF previews. An empty query shows
 * the trending GIFs ([loadGifPage]), any other text searches ([searchGifs]); typing waits a
 * moment before searching. Scrolling near the end asks for the next page from the position the
 * previous page returned. A tap on a GIF hands it to [onGifPicked].
 */
@Composable
fun GifPanelContent(
    colors: ChatUiColors,
    searchGifs: suspend (query: String, offset: Int) -> Result<GifPage>,
    loadGifPage: suspend (offset: Int) -> Result<GifPage>,
    onGifPicked: (GifItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    var query by remember { mutableStateOf("") }
    val gifs = remember { mutableStateListOf<GifItem>() }
    // Offset for the next page as the last page reported it. Null means no further page is known,
    // and that stops paging.
    var nextPos by remember { mutableStateOf<Int?>(null) }
    // Shared by both load effects, so a next-page load does not start while the first page or
    // another page is still loading.
    var isLoading by remember { mutableStateOf(false) }
    // Only the first-page effect sets this; a failed next page leaves it false and keeps the grid
    // on screen.
    var failed by remember { mutableStateOf(false) }
    // Bumped to ask for the following page of the current query.
    var pageRequest by remember { mutableStateOf(0) }
    // Read by nearEnd to find the last visible cell.
    val gridState = rememberLazyGridState()

    // A new query starts from the first page; the pause lets the user finish typing.
    LaunchedEffect(query) {
        // Raised before the debounce, so the paging effect treats the pause as a load in progress
        // and skips its requests.
        isLoading = true
        // Each keystroke cancels and restarts this effect, so only text left unchanged for 400 ms
        // reaches the search. Clearing the field loads the trending GIFs at once, with no pause.
        if (query.isNotBlank()) delay(GIF_SEARCH_DEBOUNCE_MS)
        // The old results are cleared only after the pause, so they stay visible while the user is
        // still typing.
        gifs.clear()
        nextPos = null
        failed = false
        val result = if (query.isBlank()) loadGifPage(0) else searchGifs(query.trim(), 0)
        // A null items list counts as empty.
        result.onSuccess { page ->
            gifs += page.items.orEmpty()
            nextPos = page.nextPos
        }.onFailure { failed = true }
        isLoading = false
    }
    // Keyed on the query as well, so a new query cancels a next-page load that is still running.
    LaunchedEffect(pageRequest, query) {
        // No known offset means the last page was reached or the first page has not arrived yet,
        // so nothing is requested.
        val offset = nextPos ?: return@LaunchedEffect
        // Zero is the value before any scroll request; while another load runs, the request is
        // skipped.
        if (pageRequest == 0 || isLoading) return@LaunchedEffect
        isLoading = true
        val result = if (query.isBlank()) loadGifPage(offset) else searchGifs(query.trim(), offset)
        // Items whose id is already in the list are dropped, so overlapping pages add no
        // duplicates. A failed page is ignored and nextPos keeps its value, so the next flip of
        // nearEnd can try the same offset again.
        result.onSuccess { page ->
            gifs += page.items.orEmpty().filter { item -> gifs.none { it.id == item.id } }
            nextPos = page.nextPos
        }
        isLoading = false
    }
    // derivedStateOf recomputes only when the visible cells or the list size change, and it
    // notifies readers only when the boolean flips.
    val nearEnd by remember {
        derivedStateOf {
            val last = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            // With 30 GIFs loaded, the flag turns true once the last visible index reaches 24, six
            // cells before the end.
            gifs.isNotEmpty() && last >= gifs.size - 6
        }
    }
    // Runs on every change of nearEnd. Incrementing pageRequest restarts the paging effect, and
    // because only a false-to-true flip asks for more, staying at the end does not repeat the
    // request.
    LaunchedEffect(nearEnd) {
        if (nearEnd && nextPos != null) pageRequest++
    }

    Column(modifier = modifier.background(colors.surfaceVariant)) {
        BasicTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(colors.surface)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            textStyle = TextStyle(color = colors.textPrimary, fontSize = 15.sp),
            singleLine = true,
            cursorBrush = SolidColor(colors.primary),
            decorationBox = { inner ->
                Box {
                    // The hint shows only while the text is completely empty; a single space hides
                    // it.
                    if (query.isEmpty()) {
                        Text(stringResource(R.string.chat_gif_search_hint), color = colors.textHint, fontSize = 15.sp)
                    }
                    inner()
                }
            },
        )
        // The first three cases need an empty list, so a next-page load or failure leaves the grid
        // in place.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            when {
                gifs.isEmpty() && isLoading -> CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = colors.primary,
                    strokeWidth = 2.dp,
                )
                // Reached only once loading has ended, so the error appears after the first
                // request actually failed.
                gifs.isEmpty() && failed -> Text(stringResource(R.string.chat_gif_error), color = colors.textSecondary, fontSize = 14.sp)
                // The request succeeded but returned no GIFs.
                gifs.isEmpty() -> Text(stringResource(R.string.chat_gif_empty), color = colors.textSecondary, fontSize = 14.sp)
                else -> LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 110.dp),
                    state = gridState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Ids key the cells so each one keeps its state while scrolling. An empty id
                    // falls back to the position, which shifts if items before it change.
                    itemsIndexed(gifs, key = { index, gif -> gif.id.ifEmpty { "gif_$index" } }) { _, gif ->
                        // Unknown sizes fall back to a square cell.
                        val ratio = if (gif.w > 0 && gif.h > 0) (gif.w.toFloat() / gif.h).coerceIn(0.5f, 2f) else 1f
                        // Example: a 320×160 GIF gets ratio 2.0, while 100×400 gives 0.25, clamped
                        // to 0.5. The preview URL is loaded, and the full URL is used when the
                        // preview is empty.
                        AsyncImage(
                            model = gif.previewUrl.ifEmpty { gif.fullUrl },
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(ratio)
                                .clip(RoundedCornerShape(8.dp))
                                .background(colors.surface)
                                .clickable { onGifPicked(gif) },
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }
        }
    }
}
