/*
 * Renders the editable body of a group dialog: an avatar tile with pick and remove buttons, a name
 * field, a description field and the reaction whitelist section. It keeps no state of its own.
 * Each edit is written straight back into the caller's MutableState objects and the
 * SnapshotStateList, so the caller reads the final values from them. The avatar shown comes only
 * from currentAvatarUrl, so after onPickAvatar or onRemoveAvatar the caller must pass a new URL
 * for the tile to change.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ru.selnenor.chat.ui.theme.ChatUiColors

@Composable
internal fun GroupEditDialogContent(
    colors: ChatUiColors,
    nameState: MutableState<String>,
    descriptionState: MutableState<String>,
    reactionModeState: MutableState<ReactionWhitelistMode>,
    currentAvatarUrl: String?,
    onPickAvatar: () -> Unit,
    onRemoveAvatar: () -> Unit,
    whitelistSelection: SnapshotStateList<String>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Avatar row
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The whole 72 dp tile is clickable and opens the same picker as the button beside it.
            Surface(
                modifier = Modifier
                    .size(72.dp)
                    .clickable { onPickAvatar() },
                shape = RoundedCornerShape(48.dp),
            ) {
                val avatar = currentAvatarUrl
                // A null or blank URL counts as having no avatar. The tile then shows initials,
                // and the remove button below is hidden by the same test.
                if (avatar.isNullOrBlank()) {
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier.background(colors.textHint.copy(alpha = 0.3f)),
                    ) {
                        // The initials are the first two characters of the trimmed name, in upper
                        // case. For example, "  team " gives "TE" and "a" gives "A", while an
                        // empty or all-space name falls back to "?".
                        Text(
                            text = nameState.value.trim().take(2).uppercase().ifBlank { "?" },
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                } else {
                    // Crop fills the tile and trims any overflow, so images that are not square
                    // still cover it.
                    AsyncImage(
                        model = avatar,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }

            Spacer(Modifier.width(12.dp))

            // The weight gives this button column all the row width left after the tile and
            // spacer.
            Column(modifier = Modifier.weight(1f)) {
                TextButton(onClick = onPickAvatar) { Text("Выбрать аватар") }
                if (!currentAvatarUrl.isNullOrBlank()) {
                    TextButton(onClick = onRemoveAvatar) { Text("Удалить аватар") }
                }
            }
        }

        // The name has no length limit here; singleLine only stops line breaks from being typed.
        OutlinedTextField(
            value = nameState.value,
            onValueChange = { nameState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Название") },
            singleLine = true,
        )

        // An edit that would pass 500 characters is rejected whole and the old text is kept, so a
        // long paste is dropped, not cut. The helper text reads "необязательно" when the field is
        // empty and otherwise shows a count such as "120 / 500".
        OutlinedTextField(
            value = descriptionState.value,
            onValueChange = { if (it.length <= 500) descriptionState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Описание") },
            supportingText = {
                val len = descriptionState.value.length
                Text(if (len == 0) "необязательно" else "$len / 500")
            },
        )

        // The current mode value is read here and a setter lambda writes any change back into
        // reactionModeState.
        ReactionsWhitelistSection(
            colors,
            reactionModeState.value,
            { reactionModeState.value = it },
            whitelistSelection,
        )
    }
}
