/*
 * RuStore SDK stand-in (stubs/rustore), not the vendor's code: the SDK is not served here, so this
 * holds only what the app calls, written from those callers.
 */
package ru.rustore.sdk.pushclient.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import ru.rustore.sdk.core.exception.RuStoreException

/**
 * Starts the user-facing fix for an unavailability cause. The stand-in can only point at the
 * RuStore install instructions, which it opens in a browser.
 */
fun RuStoreException.resolveForPush(context: Context) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.rustore.ru/instruction"))
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}
