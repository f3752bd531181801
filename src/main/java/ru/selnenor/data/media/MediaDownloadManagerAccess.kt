package ru.selnenor.data.media

import android.content.Context
import dagger.hilt.android.EntryPointAccessors
import ru.selnenor.chat.core.media.MediaDownloadManager

/**
 * The app's singleton [MediaDownloadManager] for code without injection (view hosts, Context
 * helpers), read through [MediaDownloadManagerEntryPoint].
 */
fun Context.mediaDownloadManager(): MediaDownloadManager =
    EntryPointAccessors
        .fromApplication(applicationContext, MediaDownloadManagerEntryPoint::class.java)
        .mediaDownloadManager()
