/*
 * Opens a URL in an external app as a new task, and returns false if the launch throws.
 */
package ru.selnenor.platform.core.intent

import android.content.Context
import android.content.Intent
import android.net.Uri

fun Context.openExternalUrl(url: String): Boolean {
    return runCatching {
        startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }.isSuccess
}
