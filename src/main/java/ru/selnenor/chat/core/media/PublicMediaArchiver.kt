package ru.selnenor.chat.core.media

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File

/**
 * The default [MediaArchiver]: keeps a public copy of each downloaded chat medium, so it survives
 * a cache clear and shows in the gallery. From Android 10 the copy goes through MediaStore into
 * `Pictures/Selnenor`, `Movies/Selnenor`, `Music/Selnenor` or `Download/Selnenor` by kind; older
 * versions copy into the app's own external folder of that type. Which copy belongs to which
 * message and kind is kept in a small preferences index, checked again on every lookup.
 */
class PublicMediaArchiver(context: Context) : MediaArchiver {

    private val appContext = context.applicationContext
    private val index = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun archive(
        messageId: String,
        sourceFile: File,
        displayName: String?,
        mimeType: String?,
        mediaKind: String,
    ): String? {
        // One copy per message and kind: a second call returns the first copy.
        findArchived(messageId, mediaKind)?.let { return it }
        if (!sourceFile.isFile) return null
        val name = "${messageId.take(12)}_${(displayName?.takeIf { it.isNotBlank() } ?: sourceFile.name).sanitized()}"
        val mime = mimeType?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
        val stored = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) insertIntoMediaStore(sourceFile, name, mime, mediaKind) else copyToAppFolder(sourceFile, name, mediaKind)
        }.onFailure {
            Log.w(TAG, "event=media_archive_failed msg_id=${messageId.take(8)} kind=$mediaKind type=${it.javaClass.simpleName} message=${it.message}")
        }.getOrNull() ?: return null
        index.edit().putString(key(messageId, mediaKind), stored).apply()
        Log.i(TAG, "event=media_archived msg_id=${messageId.take(8)} kind=$mediaKind bytes=${sourceFile.length()}")
        return stored
    }

    override fun findArchived(messageId: String, mediaKind: String): String? {
        val stored = index.getString(key(messageId, mediaKind), null) ?: return null
        if (exists(stored)) return stored
        // The user deleted the copy: forget it, so the next download archives again.
        index.edit().remove(key(messageId, mediaKind)).apply()
        return null
    }

    private fun insertIntoMediaStore(source: File, name: String, mime: String, kind: String): String? {
        val resolver = appContext.contentResolver
        val (collection, folder) = when (kind) {
            "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_PICTURES
            "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_MOVIES
            "voice", "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_MUSIC
            else -> MediaStore.Downloads.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_DOWNLOADS
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            // Image, video and audio collections reject the generic binary type; let MediaStore infer it from the name.
            if (mime != "application/octet-stream" || collection == MediaStore.Downloads.EXTERNAL_CONTENT_URI) put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "$folder/$FOLDER")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(collection, values) ?: return null
        try {
            val out = resolver.openOutputStream(uri) ?: error("no output stream")
            out.use { sink -> source.inputStream().use { it.copyTo(sink) } }
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        } catch (t: Throwable) {
            // A half-written entry must not stay in the gallery.
            runCatching { resolver.delete(uri, null, null) }
            throw t
        }
        return uri.toString()
    }

    private fun copyToAppFolder(source: File, name: String, kind: String): String? {
        val type = when (kind) {
            "image" -> Environment.DIRECTORY_PICTURES
            "video" -> Environment.DIRECTORY_MOVIES
            "voice", "audio" -> Environment.DIRECTORY_MUSIC
            else -> Environment.DIRECTORY_DOWNLOADS
        }
        val dir = File(appContext.getExternalFilesDir(type) ?: return null, FOLDER).apply { mkdirs() }
        val target = File(dir, name)
        source.copyTo(target, overwrite = true)
        return Uri.fromFile(target).toString()
    }

    private fun exists(stored: String): Boolean {
        val uri = Uri.parse(stored)
        if (uri.scheme == "file") return uri.path?.let { File(it).isFile } == true
        return runCatching {
            appContext.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns._ID), null, null, null)
                ?.use { it.moveToFirst() } == true
        }.getOrDefault(false)
    }

    private fun key(messageId: String, kind: String) = "$messageId|$kind"

    private fun String.sanitized(): String = replace(Regex("[^A-Za-z0-9._-]"), "_").take(80)

    private companion object {
        const val TAG = "PublicMediaArchiver"
        const val PREFS_NAME = "chat_media_archive_index"
        const val FOLDER = "Selnenor"
    }
}
