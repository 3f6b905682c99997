package io.github.dortalor.coui.kmp.layout

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.channels.Channel

// Recompose-scope wrappers: each one re-invokes its composable with the captured arguments,
// marking the first changed-flags word as forced and carrying the other flag words over.

internal fun `BottomSheetColumn__5JqiQY$lambda$11`(
    title: String,
    startAction: Function2<Composer, Int, Unit>?,
    endAction: Function2<Composer, Int, Unit>?,
    containerColor: Long,
    cornerRadius: Float,
    maxHeight: Float,
    dragHandleColor: Long,
    scrimColor: Long,
    enableNestedScrollHandling: Boolean,
    contentColor: Long,
    enableDrag: Boolean,
    shadowElevation: Float,
    enableColumnDrag: Boolean,
    enableFlingToDismiss: Boolean,
    enableSwipeToDismiss: Boolean,
    enableClickScrimToDismiss: Boolean,
    panelShape: Boolean,
    state: BottomSheetPanelState,
    nestedScrollConnection: NestedScrollConnection,
    onOffsetChanged: Function1<Float, Unit>?,
    onDismissRequest: Function0<Unit>?,
    onHeightChanged: Function1<Float, Unit>?,
    modifier: Modifier,
    contentModifier: Modifier,
    overlayScrim: Boolean,
    content: Function2<Composer, Int, Unit>,
    changed: Int,
    changed1: Int,
    changed2: Int,
    default: Int,
    composer: Composer,
    force: Int
) {
    // Arguments are positional and many neighbours share a type (Long colours, Float sizes, runs
    // of Booleans), so a reordered parameter in the target still compiles but passes values to the
    // wrong slots. This order must track the target's signature exactly.
    BottomSheetColumn__5JqiQY(
        title, startAction, endAction, containerColor, cornerRadius, maxHeight, dragHandleColor, scrimColor,
        enableNestedScrollHandling, contentColor, enableDrag, shadowElevation, enableColumnDrag,
        enableFlingToDismiss, enableSwipeToDismiss, enableClickScrimToDismiss, panelShape, state,
        nestedScrollConnection, onOffsetChanged, onDismissRequest, onHeightChanged, modifier, contentModifier,
        overlayScrim, content, composer,
        updateChangedFlags(changed or 1), updateChangedFlags(changed1),
        updateChangedFlags(changed2), default
    )
}

/**
 * The default mask is forwarded untouched, not through updateChangedFlags. Parameters left at
 * their defaults on the first call therefore still take their defaults when the scope restarts.
 */
internal fun `BottomSheetContentLayout__L_exv8$lambda$10`(
    visible: Boolean,
    containerColor: Long,
    cornerRadius: Float,
    maxHeight: Float,
    dragHandleColor: Long,
    scrimColor: Long,
    contentColor: Long,
    sheetContent: Function4<ColumnScope, Float, Composer, Int, Unit>,
    modifier: Modifier,
    contentModifier: Modifier,
    title: String,
    startAction: Function2<Composer, Int, Unit>?,
    endAction: Function2<Composer, Int, Unit>?,
    enableDrag: Boolean,
    onDismissRequest: Function0<Unit>?,
    onExpandRequest: Function0<Unit>?,
    enableNestedScrollHandling: Boolean,
    enableColumnDrag: Boolean,
    enableFlingToDismiss: Boolean,
    enableSwipeToDismiss: Boolean,
    enableSwipeToExpand: Boolean,
    enableClickScrimToDismiss: Boolean,
    panelShape: Boolean,
    showDragHandle: Boolean,
    showTitle: Boolean,
    shadowElevation: Dp?,
    overlayScrim: Boolean,
    imePadding: Boolean,
    content: Function2<Composer, Int, Unit>,
    changed: Int,
    changed1: Int,
    changed2: Int,
    default: Int,
    composer: Composer,
    force: Int
) {
    // Only the first changed word gets bit 0 set. For example, changed = 6 becomes 7 before
    // updateChangedFlags, while changed1 and changed2 keep their bits apart from what
    // updateChangedFlags does to them.
    BottomSheetContentLayout__L_exv8(
        visible, containerColor, cornerRadius, maxHeight, dragHandleColor, scrimColor, contentColor,
        sheetContent, modifier, contentModifier, title, startAction, endAction, enableDrag, onDismissRequest,
        onExpandRequest, enableNestedScrollHandling, enableColumnDrag, enableFlingToDismiss,
        enableSwipeToDismiss, enableSwipeToExpand, enableClickScrimToDismiss, panelShape, showDragHandle,
        showTitle, shadowElevation, overlayScrim, imePadding, content, composer,
        updateChangedFlags(changed or 1), updateChangedFlags(changed1),
        updateChangedFlags(changed2), default
    )
}

/**
 * This is the same forwarding as the wrapper above, aimed at the same composable. Both must change
 * together whenever that composable's parameter list changes.
 */
internal fun `BottomSheetContentLayout__L_exv8$lambda$18`(
    visible: Boolean,
    containerColor: Long,
    cornerRadius: Float,
    maxHeight: Float,
    dragHandleColor: Long,
    scrimColor: Long,
    contentColor: Long,
    sheetContent: Function4<ColumnScope, Float, Composer, Int, Unit>,
    modifier: Modifier,
    contentModifier: Modifier,
    title: String,
    startAction: Function2<Composer, Int, Unit>?,
    endAction: Function2<Composer, Int, Unit>?,
    enableDrag: Boolean,
    onDismissRequest: Function0<Unit>?,
    onExpandRequest: Function0<Unit>?,
    enableNestedScrollHandling: Boolean,
    enableColumnDrag: Boolean,
    enableFlingToDismiss: Boolean,
    enableSwipeToDismiss: Boolean,
    enableSwipeToExpand: Boolean,
    enableClickScrimToDismiss: Boolean,
    panelShape: Boolean,
    showDragHandle: Boolean,
    showTitle: Boolean,
    shadowElevation: Dp?,
    overlayScrim: Boolean,
    imePadding: Boolean,
    content: Function2<Composer, Int, Unit>,
    changed: Int,
    changed1: Int,
    changed2: Int,
    default: Int,
    composer: Composer,
    force: Int
) {
    // shadowElevation is passed on as a nullable Dp, where BottomSheetColumn and
    // BottomSheetContent take a Float.
    BottomSheetContentLayout__L_exv8(
        visible, containerColor, cornerRadius, maxHeight, dragHandleColor, scrimColor, contentColor,
        sheetContent, modifier, contentModifier, title, startAction, endAction, enableDrag, onDismissRequest,
        onExpandRequest, enableNestedScrollHandling, enableColumnDrag, enableFlingToDismiss,
        enableSwipeToDismiss, enableSwipeToExpand, enableClickScrimToDismiss, panelShape, showDragHandle,
        showTitle, shadowElevation, overlayScrim, imePadding, content, composer,
        updateChangedFlags(changed or 1), updateChangedFlags(changed1),
        updateChangedFlags(changed2), default
    )
}

/**
 * The target needs three changed words plus a default mask because its parameter count outgrows a
 * single flag word.
 */
internal fun `BottomSheetContent_R3ENLac$lambda$19`(
    title: String,
    containerColor: Long,
    cornerRadius: Float,
    maxHeight: Float,
    dragHandleColor: Long,
    scrimColor: Long,
    enableNestedScrollHandling: Boolean,
    contentColor: Long,
    geometry: SheetGeometry,
    shadowElevation: Float,
    enableDrag: Boolean,
    enableColumnDrag: Boolean,
    enableFlingToDismiss: Boolean,
    enableSwipeToDismiss: Boolean,
    enableSwipeToExpand: Boolean,
    enableClickScrimToDismiss: Boolean,
    panelShape: Boolean,
    state: BottomSheetPanelState,
    dismissActionChannel: Channel<Function0<Unit>?>,
    onDismissRequest: Function0<Unit>?,
    onExpandRequest: Function0<Unit>?,
    modifier: Modifier,
    contentModifier: Modifier,
    overlayScrim: Boolean,
    startAction: Function2<Composer, Int, Unit>?,
    endAction: Function2<Composer, Int, Unit>?,
    content: Function2<Composer, Int, Unit>,
    changed: Int,
    changed1: Int,
    changed2: Int,
    default: Int,
    composer: Composer,
    force: Int
) {
    // The dismissActionChannel captured at first composition is handed back on every restart, so
    // the restarted call works with that same channel.
    BottomSheetContent_R3ENLac(
        title, containerColor, cornerRadius, maxHeight, dragHandleColor, scrimColor, enableNestedScrollHandling,
        contentColor, geometry, shadowElevation, enableDrag, enableColumnDrag, enableFlingToDismiss,
        enableSwipeToDismiss, enableSwipeToExpand, enableClickScrimToDismiss, panelShape, state,
        dismissActionChannel, onDismissRequest, onExpandRequest, modifier, contentModifier, overlayScrim,
        startAction, endAction, content, composer,
        updateChangedFlags(changed or 1), updateChangedFlags(changed1),
        updateChangedFlags(changed2), default
    )
}

/**
 * There is a single changed word and no default mask, so every parameter must be supplied on each
 * call.
 */
internal fun `DragHandleArea_ek8zF_U$lambda$3`(
    dragHandleColor: Long,
    changed: Int,
    composer: Composer,
    force: Int
) {
    DragHandleArea_ek8zF_U(dragHandleColor, composer, updateChangedFlags(changed or 1))
}

/**
 * This takes only one changed word and no default mask, so title and both actions are always
 * passed explicitly. Either action may be null.
 */
internal fun `TitleAndActionsRow$lambda$2`(
    title: String,
    startAction: Function2<Composer, Int, Unit>?,
    endAction: Function2<Composer, Int, Unit>?,
    changed: Int,
    composer: Composer,
    force: Int
) {
    TitleAndActionsRow(title, startAction, endAction, composer, updateChangedFlags(changed or 1))
}
