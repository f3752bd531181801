/*
 * Shows the mute sheet in one of two stages kept in a shared MutableState. The options stage
 * offers unmute, mute sound, mute forever or a move to the duration picker. The duration stage can
 * go back or mute for a chosen code.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.selnenor.chat.core.model.ChatMuteState
import ru.selnenor.chat.ui.theme.ChatUiColors

// Each action also dismisses the sheet; switching stages does not.
internal class MuteBottomSheetContent(
    private val colors: ChatUiColors,
    private val isMuting: Boolean,
    private val muteState: ChatMuteState,
    private val onUnmute: () -> Unit,
    private val onDismiss: () -> Unit,
    private val onMuteSound: () -> Unit,
    private val stage: MutableState<MuteStage>,
    private val onMuteForever: () -> Unit,
    private val onMuteForDuration: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Because stage is read here, setting it from a callback swaps the shown content on the
        // next recomposition.
        when (stage.value) {
            MuteStage.OPTIONS -> OptionsContent(
                colors,
                isMuting,
                muteState,
                { onUnmute(); onDismiss() },
                { onMuteSound(); onDismiss() },
                { stage.value = MuteStage.DURATION },
                { onMuteForever(); onDismiss() },
            )
            // The picked code is passed to onMuteForDuration before the sheet is dismissed.
            MuteStage.DURATION -> DurationContent(
                colors,
                isMuting,
                { stage.value = MuteStage.OPTIONS },
                { code -> onMuteForDuration(code); onDismiss() },
            )
        }
    }
}
