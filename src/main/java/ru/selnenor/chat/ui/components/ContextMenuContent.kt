package ru.selnenor.chat.ui.components

import androidx.compose.animation.AnimatedVisibilityKt
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.ui.theme.ChatUiColors

internal class ContextMenuContent(
    private val onDismiss: () -> Unit,
    private val recentReactions: List<String>,
    private val allowedReactions: List<String>?,
    private val message: Message,
    private val colors: ChatUiColors,
    private val onAddReaction: (String) -> Unit,
    private val onRetry: () -> Unit,
    private val onCopy: () -> Unit,
    private val onDelete: () -> Unit,
    private val onReply: () -> Unit,
    private val onForward: () -> Unit,
    private val currentUserId: String,
    private val onEdit: () -> Unit,
    private val onTranslate: () -> Unit,
    private val onHideTranslation: () -> Unit,
    private val isTranslated: Boolean,
    private val isPinned: Boolean,
    private val onPin: () -> Unit,
    private val onUnpin: () -> Unit,
    private val onSelect: () -> Unit,
    private val onDeleteAlbum: () -> Unit,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        ComposerKt.sourceInformation(
            composer,
            "C185@8356L39,186@8414L51,179@8120L14719:MessageContextMenu.kt#8h7ido",
        )
        // When the caller reports unchanged input and the composer allows skipping, the previous
        // output is kept and nothing below runs.
        if (changed and 0x3 == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                -1849072798,
                changed,
                -1,
                "ru.selnenor.chat.ui.components.ChatMessageContextMenu.<anonymous>.<anonymous> (MessageContextMenu.kt:179)",
            )
        }
        val dimmedModifier =
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.32f))
        composer.startReplaceGroup(487843846)
        ComposerKt.sourceInformation(composer, "CC(remember):MessageContextMenu.kt#9igjgp")
        var rememberedSource = composer.rememberedValue()
        // Created on first composition and reused afterwards; a new source on every pass would
        // drop in-progress press state.
        if (rememberedSource == Composer.Empty) {
            rememberedSource = MutableInteractionSource()
            composer.updateRememberedValue(rememberedSource)
        }
        val interactionSource = rememberedSource as MutableInteractionSource
        composer.endReplaceGroup()
        composer.startReplaceGroup(487845714)
        ComposerKt.sourceInformation(composer, "CC(remember):MessageContextMenu.kt#9igjgp")
        val dismissChanged = composer.changed(onDismiss)
        var rememberedDismiss = composer.rememberedValue()
        // The wrapper is rebuilt only when onDismiss is a different instance, so the clickable
        // modifier sees a stable callback across recompositions.
        if (dismissChanged || rememberedDismiss == Composer.Empty) {
            rememberedDismiss = {
                onDismiss()
            }
            composer.updateRememberedValue(rememberedDismiss)
        }
        @Suppress("UNCHECKED_CAST")
        val dismissClick = rememberedDismiss as () -> Unit
        composer.endReplaceGroup()
        // Tapping anywhere on the dimmed backdrop dismisses the menu, with no ripple or other
        // press indication.
        val backdropModifier =
            dimmedModifier.clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = dismissClick,
            )

        // Box
        ComposerKt.sourceInformationMarkerStart(composer, 733328855, "CC(Box)P(2,1,3)72@3384L130:Box.kt#2w3rfo")
        val boxPolicy: MeasurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
        ComposerKt.sourceInformationMarkerStart(
            composer,
            -1323940314,
            "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh",
        )
        val boxKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
        val boxLocalMap: CompositionLocalMap = composer.currentCompositionLocalMap
        val boxModifier = ComposedModifierKt.materializeModifier(composer, backdropModifier)
        val boxConstructor = ComposeUiNode.Constructor
        ComposerKt.sourceInformationMarkerStart(
            composer,
            -692256719,
            "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp",
        )
        if (composer.applier !is Applier<*>) {
            ComposablesKt.invalidApplier()
        }
        composer.startReusableNode()
        // A node is created only while inserting; on recomposition the existing box node is reused
        // and only its properties are updated.
        if (composer.inserting) {
            composer.createNode(boxConstructor)
        } else {
            composer.useNode()
        }
        val boxNode = Updater<ComposeUiNode>(composer)
        boxNode.set(boxPolicy, ComposeUiNode.SetMeasurePolicy)
        boxNode.set(boxLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
        val setBoxKeyHash = ComposeUiNode.SetCompositeKeyHash
        // The composite key hash is written to the node only on insertion or when it differs from
        // the one stored in the slot table.
        if (composer.inserting || composer.rememberedValue() != boxKeyHash) {
            composer.updateRememberedValue(boxKeyHash)
            composer.apply(boxKeyHash, setBoxKeyHash)
        }
        boxNode.set(boxModifier, ComposeUiNode.SetModifier)
        ComposerKt.sourceInformationMarkerStart(composer, -2146769399, "C73@3429L9:Box.kt#2w3rfo")
        val boxScope: BoxScope = BoxScopeInstance
        ComposerKt.sourceInformationMarkerStart(composer, -913102846, "C190@8490L14339:MessageContextMenu.kt#8h7ido")
        // The column is centred in the full-screen box and keeps 16 dp from both side edges.
        val columnModifier =
            with(boxScope) { Modifier.align(Alignment.Center) }
                .padding(horizontal = 16.dp)
        val horizontalAlignment = Alignment.CenterHorizontally

        // Column
        ComposerKt.sourceInformationMarkerStart(
            composer,
            -483455358,
            "CC(Column)P(2,3,1)86@4330L61,87@4396L133:Column.kt#2w3rfo",
        )
        val columnPolicy: MeasurePolicy =
            ColumnKt.columnMeasurePolicy(Arrangement.Top, horizontalAlignment, composer, 0x30)
        ComposerKt.sourceInformationMarkerStart(
            composer,
            -1323940314,
            "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh",
        )
        val columnKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
        val columnLocalMap: CompositionLocalMap = composer.currentCompositionLocalMap
        val columnNodeModifier = ComposedModifierKt.materializeModifier(composer, columnModifier)
        val columnConstructor = ComposeUiNode.Constructor
        ComposerKt.sourceInformationMarkerStart(
            composer,
            -692256719,
            "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp",
        )
        if (composer.applier !is Applier<*>) {
            ComposablesKt.invalidApplier()
        }
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(columnConstructor)
        } else {
            composer.useNode()
        }
        val columnNode = Updater<ComposeUiNode>(composer)
        columnNode.set(columnPolicy, ComposeUiNode.SetMeasurePolicy)
        columnNode.set(columnLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
        val setColumnKeyHash = ComposeUiNode.SetCompositeKeyHash
        if (composer.inserting || composer.rememberedValue() != columnKeyHash) {
            composer.updateRememberedValue(columnKeyHash)
            composer.apply(columnKeyHash, setColumnKeyHash)
        }
        columnNode.set(columnNodeModifier, ComposeUiNode.SetModifier)
        ComposerKt.sourceInformationMarkerStart(composer, -384784025, "C88@4444L9:Column.kt#2w3rfo")
        val columnScope: ColumnScope = ColumnScopeInstance
        ComposerKt.sourceInformationMarkerStart(
            composer,
            295875684,
            "C240@11262L41,245@11483L10,247@11634L10,249@11728L11087,243@11353L11462:MessageContextMenu.kt#8h7ido",
        )

        // Recent reactions first, then the remaining defaults; an allowed list narrows the result.
        var orderedReactions: List<String> =
            if (recentReactions.isEmpty()) {
                EMOJI_REACTIONS
            } else {
                // Only recent entries that also appear in EMOJI_REACTIONS survive, in recent
                // order. Duplicates in recentReactions are kept because filter does not merge
                // them. With recents [b, x, a] and defaults [a, b, c], favorites is [b, a].
                val favorites = recentReactions.filter { EMOJI_REACTIONS.contains(it) }
                val favoriteSet = favorites.toSet()
                // Defaults already listed as favorites are dropped so each appears once here. The
                // example above yields [b, a, c].
                favorites + EMOJI_REACTIONS.filter { !favoriteSet.contains(it) }
            }
        // A null allowedReactions means no restriction, while an empty list means no reaction is
        // allowed and hides the whole row. Filtering keeps the order built above; allowedReactions
        // only decides membership.
        if (allowedReactions != null) {
            orderedReactions =
                if (allowedReactions.isEmpty()) {
                    emptyList()
                } else {
                    orderedReactions.filter { allowedReactions.contains(it) }
                }
        }
        // Status is matched against the exact string "failed"; any other value, including a
        // different case, counts as not failed.
        val isFailedStatus = message.status == "failed"
        // Reactions are offered only when at least one survives the filtering and the message has
        // not failed to send. The failed flag is also handed to ActionList.
        val showReactions = orderedReactions.isNotEmpty() && !isFailedStatus
        // The conditional reaction row sits in its own replace group, so showing or hiding it does
        // not shift the slots of the remembered values and animations that follow.
        composer.startReplaceGroup(-1930096864)
        ComposerKt.sourceInformation(composer, "229@10868L341,225@10590L619")
        if (showReactions) {
            AnimatedVisibilityKt.AnimatedVisibility(
                columnScope,
                true,
                null,
                scaleIn(animationSpec = tween(durationMillis = 200)) +
                    fadeIn(animationSpec = tween(durationMillis = 200)),
                scaleOut(animationSpec = tween(durationMillis = 150)) +
                    fadeOut(animationSpec = tween(durationMillis = 150)),
                null,
                ComposableLambdaKt.rememberComposableLambda(
                    2124984849,
                    true,
                    ReactionRow(colors, orderedReactions, onAddReaction, onDismiss),
                    composer,
                    54,
                ),
                composer,
                1600566,
                18,
            )
        }
        composer.endReplaceGroup()
        // The spacer is emitted whether or not the reaction row is shown, so the actions always
        // have 10 dp above them.
        SpacerKt.Spacer(Modifier.height(10.dp), composer, 6)

        val slideInSpec: FiniteAnimationSpec<IntOffset> = tween(durationMillis = 200)
        composer.startReplaceGroup(-1930068153)
        ComposerKt.sourceInformation(composer, "CC(remember):MessageContextMenu.kt#9igjgp")
        var rememberedSlideIn = composer.rememberedValue()
        if (rememberedSlideIn == Composer.Empty) {
            // Starts the actions half their own height below their final place, so a 400 px list
            // begins 200 px lower. The lambda captures nothing, so it is remembered once with no
            // keys.
            rememberedSlideIn = { fullHeight: Int ->
                fullHeight / 2
            }
            composer.updateRememberedValue(rememberedSlideIn)
        }
        @Suppress("UNCHECKED_CAST")
        val slideInOffset = rememberedSlideIn as (Int) -> Int
        composer.endReplaceGroup()
        val actionsEnter: EnterTransition =
            slideInVertically(slideInSpec, slideInOffset) +
                fadeIn(animationSpec = tween(durationMillis = 200))

        val slideOutSpec: FiniteAnimationSpec<IntOffset> = tween(durationMillis = 150)
        composer.startReplaceGroup(-1930063321)
        ComposerKt.sourceInformation(composer, "CC(remember):MessageContextMenu.kt#9igjgp")
        var rememberedSlideOut = composer.rememberedValue()
        if (rememberedSlideOut == Composer.Empty) {
            // Mirrors the entry: on exit the list moves down by half its height while fading out
            // over 150 ms.
            rememberedSlideOut = { fullHeight: Int ->
                fullHeight / 2
            }
            composer.updateRememberedValue(rememberedSlideOut)
        }
        @Suppress("UNCHECKED_CAST")
        val slideOutOffset = rememberedSlideOut as (Int) -> Int
        composer.endReplaceGroup()
        AnimatedVisibilityKt.AnimatedVisibility(
            columnScope,
            true,
            null,
            actionsEnter,
            slideOutVertically(slideOutSpec, slideOutOffset) +
                fadeOut(animationSpec = tween(durationMillis = 150)),
            null,
            ComposableLambdaKt.rememberComposableLambda(
                -1814765770,
                true,
                ActionList(
                    colors,
                    isFailedStatus,
                    onRetry,
                    message,
                    onDismiss,
                    onCopy,
                    onDelete,
                    onReply,
                    onForward,
                    currentUserId,
                    onEdit,
                    onTranslate,
                    onHideTranslation,
                    isTranslated,
                    isPinned,
                    onPin,
                    onUnpin,
                    onSelect,
                    onDeleteAlbum,
                ),
                composer,
                54,
            ),
            composer,
            1600566,
            18,
        )
        // Each end marker closes a start marker opened above, innermost first. The two endNode
        // calls close the column and then the box, and the counts must stay matched.
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        composer.endNode()
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        composer.endNode()
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        // Closes the trace section opened at the top, under the same tracing check.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
