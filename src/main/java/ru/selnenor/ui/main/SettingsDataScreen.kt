/*
 * Shows the sizes of three local caches and a preference for auto-downloading video. Three long
 * states hold the byte counts, which start at zero and are filled by a loader that runs off the
 * main thread. Clearing chat media or images runs a clearer in the screen's coroutine scope and
 * gets storageRefreshKey. When that key's value changes, the loader runs again and the shown sizes
 * update. The video switch writes straight to shared preferences and mirrors the value in local
 * state.
 */
package ru.selnenor.ui.main

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PermMedia
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.selnenor.R
import ru.selnenor.ui.components.SelnenorTopAppBar
import ru.selnenor.ui.components.SettingsDivider
import ru.selnenor.ui.components.SettingsGroup
import ru.selnenor.ui.components.SettingsNavRow
import ru.selnenor.ui.components.SettingsSectionHeader
import ru.selnenor.ui.components.SettingsSwitchRow
import ru.selnenor.ui.theme.Dimens
import ru.selnenor.ui.theme.LocalAppColors
import ru.selnenor.ui.theme.SettingsBadge

/** Same file and key that the chat screen reads before auto-downloading a video on Wi-Fi. */
private const val CHAT_MEDIA_PREFS = "chat_media_prefs"
/**
 * Read with a default of true, so video auto-download counts as on until the user turns it off.
 */
private const val KEY_AUTO_DOWNLOAD_VIDEOS_WIFI = "auto_download_videos_wifi"

/**
 * Storage and data: the size of the chat media, image and video caches (tapping chat media or
 * images clears that cache and re-reads the sizes) and the switch for auto-downloading videos on
 * Wi-Fi.
 */
@Composable
fun SettingsDataScreen(onBack: () -> Unit) {
    val colors = LocalAppColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every row shows "0.0" in the kilobyte unit until the first load completes.
    val chatMediaBytes = remember { mutableLongStateOf(0L) }
    val imageCacheBytes = remember { mutableLongStateOf(0L) }
    val videoCacheBytes = remember { mutableLongStateOf(0L) }
    // Bumped by the clearers, which re-runs the size loader below.
    val storageRefreshKey = remember { mutableStateOf(0) }
    // Uses the application context, so the preferences handle does not depend on the activity, and
    // it is recreated only if the context changes.
    val prefs = remember(context) { context.applicationContext.getSharedPreferences(CHAT_MEDIA_PREFS, Context.MODE_PRIVATE) }
    // Read once when the screen is composed; after that the switch keeps the local value and the
    // stored value in step.
    var autoDownloadVideos by remember { mutableStateOf(prefs.getBoolean(KEY_AUTO_DOWNLOAD_VIDEOS_WIFI, true)) }

    // Runs on first composition and again whenever the key's value changes; a run still in
    // progress is cancelled when the key changes or the screen leaves.
    LaunchedEffect(storageRefreshKey.value) {
        // The loader gets the IO-dispatcher scope and the three states, and whatever it writes
        // into them recomposes the rows.
        withContext(Dispatchers.IO) {
            SettingsDataCacheSizeLoader(context, chatMediaBytes, imageCacheBytes, videoCacheBytes)(this)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding(),
    ) {
        SelnenorTopAppBar(title = stringResource(R.string.settings_hub_data_title), onBack = onBack)
        SettingsSectionHeader(stringResource(R.string.settings_data_storage_section))
        SettingsGroup {
            // The work is launched on IO in the screen's own scope, so it is cancelled if the
            // screen leaves composition mid-clear.
            SettingsNavRow(
                title = stringResource(R.string.settings_data_storage_chat_media),
                subtitle = stringResource(R.string.settings_data_storage_clear),
                value = formatBytes(chatMediaBytes.longValue),
                icon = Icons.Default.PermMedia,
                badgeColor = SettingsBadge.Data,
                showChevron = false,
                onClick = { scope.launch(Dispatchers.IO) { ChatMediaCacheClearer(context, storageRefreshKey)(this) } },
            )
            SettingsDivider()
            SettingsNavRow(
                title = stringResource(R.string.settings_data_storage_images),
                subtitle = stringResource(R.string.settings_data_storage_clear),
                value = formatBytes(imageCacheBytes.longValue),
                icon = Icons.Default.Image,
                badgeColor = SettingsBadge.Data,
                showChevron = false,
                onClick = { scope.launch(Dispatchers.IO) { ImageCacheClearer(context, storageRefreshKey)(this) } },
            )
            SettingsDivider()
            // This row only displays the video cache size: it is disabled and its click does
            // nothing.
            SettingsNavRow(
                title = stringResource(R.string.settings_data_storage_video_auto),
                value = formatBytes(videoCacheBytes.longValue),
                icon = Icons.Default.VideoLibrary,
                badgeColor = SettingsBadge.Data,
                showChevron = false,
                enabled = false,
                onClick = {},
            )
        }
        Text(
            stringResource(R.string.settings_data_storage_hint),
            modifier = Modifier.padding(start = Dimens.screenPadH, top = Dimens.space8, end = Dimens.screenPadH),
            color = colors.textHint,
            fontSize = 13.sp,
        )

        SettingsSectionHeader(stringResource(R.string.settings_data_autodownload_section))
        SettingsGroup {
            SettingsSwitchRow(
                title = stringResource(R.string.settings_data_autodownload_video_title),
                subtitle = stringResource(
                    if (autoDownloadVideos) R.string.settings_data_autodownload_video_on else R.string.settings_data_autodownload_video_off,
                ),
                checked = autoDownloadVideos,
                onCheckedChange = { enabled ->
                    prefs.edit().putBoolean(KEY_AUTO_DOWNLOAD_VIDEOS_WIFI, enabled).apply()
                    autoDownloadVideos = enabled
                },
            )
        }
        Spacer(Modifier.height(Dimens.space24))
    }
}

/** 1536 gives "1.5 KB", 5 242 880 gives "5.0 MB", with the unit in the app's language. */
@Composable
private fun formatBytes(bytes: Long): String {
    // Binary units (1024 per step). Anything under 1024 bytes still shows in KB: 0 bytes gives
    // "0.0 KB" and 512 gives "0.5 KB". 3 221 225 472 gives "3.0 GB". The decimal separator follows
    // the default locale.
    val kb = 1024.0
    val mb = kb * 1024
    val gb = mb * 1024
    return when {
        bytes >= gb -> "%.1f %s".format(bytes / gb, stringResource(R.string.settings_data_size_gb))
        bytes >= mb -> "%.1f %s".format(bytes / mb, stringResource(R.string.settings_data_size_mb))
        else -> "%.1f %s".format(bytes / kb, stringResource(R.string.settings_data_size_kb))
    }
}
