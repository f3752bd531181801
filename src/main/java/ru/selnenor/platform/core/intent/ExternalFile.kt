/*
 * Opens a URI through an app chooser with read permission granted, and returns false if launching
 * throws.
 */
package ru.selnenor.platform.core.intent

import android.content.Context
import android.content.Intent
import android.net.Uri

fun Context.openLocalFile(uri: Uri, mimeType: String?, chooserTitle: String): Boolean {
    return runCatching {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // A null or blank MIME type falls back to the wildcard type.
            setDataAndType(uri, mimeType?.takeIf { it.isNotBlank() } ?: "*/*")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(intent, chooserTitle))
    }.isSuccess
}
