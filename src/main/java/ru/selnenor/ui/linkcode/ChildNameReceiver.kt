package ru.selnenor.ui.linkcode

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState

/** Записывает имя привязанного ребёнка из сообщения; пустое имя сохраняется как null. */
class ChildNameReceiver(
    private val linkedChildName: MutableState<String?>
) : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing extra, an empty string or a whitespace-only name all become null, which clears
        // the shown name.
        val name = intent.getStringExtra("child_name")?.ifBlank { null }
        linkedChildName.value = name
    }
}
