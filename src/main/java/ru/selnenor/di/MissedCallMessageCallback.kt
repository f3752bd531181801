/*
 * Builds a suspend callback that hands each Message, with the captured application context, to
 * ParentPushPayloadHandler.presentMissedCallFromSync.
 */
package ru.selnenor.di

import android.content.Context
import ru.selnenor.chat.core.model.Message
import ru.selnenor.data.push.ParentPushPayloadHandler

internal fun missedCallMessageCallback(appContext: Context): suspend (Message) -> Unit =
    { missed -> ParentPushPayloadHandler.presentMissedCallFromSync(appContext, missed) }
