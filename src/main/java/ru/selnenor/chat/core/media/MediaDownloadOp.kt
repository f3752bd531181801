/*
 * Holds the shared state of one media download, with counters, flags, error text, gallery URI and
 * progress kept in atomic holders or a flow so threads can update them in place. readLock is a
 * shared monitor for reading the downloaded data, and job is the only reassignable field.
 */
package ru.selnenor.chat.core.media

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Прогресс скачивания медиа: частичный файл [partialFile] и итоговый [finalFile].
 * [readLock] — общий lock для чтения скачиваемых данных.
 */
data class MediaDownloadOp(
    val messageId: String,
    val mediaUrl: String,
    val fileName: String?,
    val mimeType: String? = null,
    val mediaKind: String = "video",
    val partialFile: File,
    val finalFile: File,
    val totalBytes: Long,
    val downloadedBytes: AtomicLong = AtomicLong(0),
    val isComplete: AtomicBoolean = AtomicBoolean(false),
    val isCancelled: AtomicBoolean = AtomicBoolean(false),
    val errorMessage: AtomicReference<String?> = AtomicReference(null),
    val galleryUri: AtomicReference<String?> = AtomicReference(null),
    val progress: MutableStateFlow<Float> = MutableStateFlow(0f),
    val readLock: Any = Any(),
    var job: Job? = null,
) {
    /**
     * True when flagged complete, or whenever finalFile already exists on disk, even if isComplete
     * is still false.
     */
    fun isReady(): Boolean = isComplete.get() || finalFile.exists()

    /**
     * Read-only view of progress, so collectors cannot set the value.
     */
    val progressFlow: StateFlow<Float> get() = progress.asStateFlow()
}
