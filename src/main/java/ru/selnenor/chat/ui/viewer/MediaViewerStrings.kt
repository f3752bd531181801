package ru.selnenor.chat.ui.viewer

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import ru.selnenor.chat.ui.R

/**
 * Labels of the media viewer's own controls, resolved once for the viewer's locale.
 */
internal class MediaViewerStrings(
    val previous: String,
    val next: String,
    val titleFallback: String,
)

/**
 * Reads the viewer labels through a context built for [configuration], so a dialog window whose
 * own resources fall back to the system locale still shows the chat's language.
 */
@Composable
internal fun mediaViewerStrings(configuration: Configuration): MediaViewerStrings {
    val context = LocalContext.current
    return remember(context, configuration) {
        val localized = context.createConfigurationContext(configuration)
        MediaViewerStrings(
            previous = localized.getString(R.string.chat_viewer_prev),
            next = localized.getString(R.string.chat_viewer_next),
            titleFallback = localized.getString(R.string.chat_viewer_title_fallback),
        )
    }
}
