/*
 * Draws a vertical index of keys, optionally led by a star row, and turns presses and drags on it
 * into key selections with haptic ticks and a floating bubble beside the touched row. Row geometry
 * comes from buildIndexRows, which is called separately by the measure policy, the pointer handler
 * and the draw cache; they agree because each passes the same key count, collect flag and height.
 * When the height cannot hold every key, letterLimitLevels and showLettersSize pick a compression
 * level, and letterSizeFromDot spreads the hidden keys over dot rows. Gestures write into a shared
 * IndexBarState, which the draw pass and bubble placement read back.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import io.github.dortalor.coui.kmp.utils.rememberCouiScaledHaptic
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Minimum gap between two haptic ticks. Selections that come sooner still change the key but stay
 * silent. The timestamp is not reset between gestures, so the gap also spans consecutive gestures.
 */
private const val INDEX_BAR_MIN_VIBRATE_INTERVAL_MILLIS = 25L

/**
 * Vertical speed, in pixels per second as reported by VelocityTracker, at which haptic intensity
 * reaches its top value. Faster drags are clamped to it.
 */
private const val INDEX_BAR_TRACKER_MAX_VELOCITY = 8000f

// Range of haptic effect strength in percentage.
private const val INDEX_BAR_MIN_HAPTIC_INTENSITY = 50

private const val INDEX_BAR_MAX_HAPTIC_INTENSITY = 100

/**
 * Compression levels above 0 are offered only when the letter count, and the letters left visible,
 * reach this value.
 */
private const val MIN_LETTERS_FOR_DOTS = 8

/**
 * Text drawn on every compressed row that stands in for a run of hidden keys.
 */
private const val DOT_TEXT = "·"

/**
 * Upper bound on the system font scale for the bubble label. IndexBubble divides the excess back
 * out of the font size.
 */
private const val BUBBLE_MAX_FONT_SCALE = 1.35f
private const val BUBBLE_APPEAR_MILLIS = 350
private const val BUBBLE_DISAPPEAR_MILLIS = 300
private const val BUBBLE_MIN_SCALE = 0.8f

private const val BUBBLE_DISMISS_DELAY_MILLIS = 1_000L

/**
 * Outline star for the collect row of the bar, built lazily on first access. Its black stroke is
 * replaced at draw time by a tint ColorFilter that depends on selection.
 */
private val CollectStarIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "IndexCollect",
        defaultWidth = 12.dp,
        defaultHeight = 12.dp,
        viewportWidth = 12f,
        viewportHeight = 12f,
    ).addPath(
        pathData = addPathNodes(
            "M5.762,1.232C5.837,1.001 6.163,1.001 6.238,1.232L7.179,4.127C" +
                "7.212,4.23 7.308,4.3 7.416,4.3H10.461C10.704,4.3 10.804,4.61 " +
                "10.608,4.752L8.145,6.542C8.057,6.606 8.021,6.719 8.054,6.822L" +
                "8.995,9.718C9.07,9.948 8.806,10.139 8.61,9.997L6.147,8.207C6" +
                ".059,8.144 5.941,8.144 5.853,8.207L3.39,9.997C3.194,10.139 2." +
                "93,9.948 3.005,9.718L3.946,6.822C3.979,6.719 3.943,6.606 3.85" +
                "5,6.542L1.392,4.752C1.196,4.61 1.296,4.3 1.539,4.3H4.584C4.69" +
                "2,4.3 4.788,4.23 4.821,4.127L5.762,1.232Z",
        ),
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 0.7f,
        strokeLineCap = StrokeCap.Round,
    ).build()
}

/**
 * Larger outline star shown inside the bubble when the collect row is touched. Icon tints it with
 * the bubble content color.
 */
private val CollectStarPopupIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "IndexCollectPopup",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).addPath(
        pathData = addPathNodes(
            "M11.524,2.463C11.674,2.002 12.326,2.002 12.476,2.463L14.357,8." +
                "255C14.424,8.461 14.616,8.6 14.833,8.6H20.923C21.407,8.6 21.6" +
                "08,9.22 21.217,9.505L16.29,13.084C16.115,13.212 16.041,13.437" +
                " 16.108,13.643L17.99,19.435C18.14,19.896 17.612,20.279 17.221" +
                ",19.994L12.294,16.415C12.119,16.287 11.881,16.287 11.706,16.4" +
                "15L6.779,19.994C6.387,20.279 5.86,19.896 6.01,19.435L7.892,13" +
                ".643C7.959,13.437 7.885,13.212 7.71,13.084L2.783,9.505C2.391," +
                "9.22 2.593,8.6 3.077,8.6H9.167C9.384,8.6 9.576,8.461 9.643,8." +
                "255L11.524,2.463Z",
        ),
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 1.4f,
        strokeLineCap = StrokeCap.Round,
    ).build()
}

/**
 * Shared zero-length array for rows that fold no keys, so plain rows do not each allocate one.
 */
private val EmptyHidden = IntArray(0)

/**
 * Soft shadow that dropShadow paints under the circular bubble.
 */
private val BubbleShadow = Shadow(
    color = Color.Black,
    alpha = 0.1f,
    radius = 24.dp,
    offset = DpOffset(0.dp, 8.dp),
)

/**
 * Side index bar with a press-and-hold bubble.
 *
 * On press or drag it emits the selected key through [onKeySelected] and shows a floating bubble
 * next to the touched row.
 *
 * The bar takes its width from [AlphabetIndexBarDefaults.Width] and its height from the rows it
 * needs, both kept within the incoming constraints. When the height is too small, letters are
 * folded into dot rows.
 *
 * @param onKeySelected invoked with the key under the finger on press/drag.
 * @param selectedKey the externally-selected key, highlighted when not being touched.
 * @param keys the index keys in order. The Collect key is implied when [showCollectKey] is set.
 * @param availableKeys keys present in the data; keys missing here are skipped when selecting.
 * `null` means every key has values.
 * @param showCollectKey whether to lead with the star (favorites) key.
 * @param hapticFeedbackEnabled whether selection haptic feedback should play.
 * @param colors colors used for keys and the bubble.
 */
@Composable
fun AlphabetIndexBar(
    onKeySelected: (String) -> Unit,
    modifier: Modifier = Modifier,
    selectedKey: String? = null,
    keys: List<String> = AlphabetIndexBarDefaults.Keys,
    availableKeys: Set<String>? = null,
    showCollectKey: Boolean = true,
    hapticFeedbackEnabled: Boolean = true,
    colors: AlphabetIndexBarColors = AlphabetIndexBarDefaults.alphabetIndexBarColors(),
) {
    // When showCollectKey is true, the collect key sits at index 0. hasValueAt, bubbleIsCollect
    // and buildIndexRows all rely on that position.
    val displayKeys = remember(showCollectKey, keys) {
        if (showCollectKey) listOf(AlphabetIndexBarDefaults.CollectKey) + keys else keys
    }
    // Per-position flags parallel to displayKeys; when availableKeys is null, every entry is true.
    // Hit testing and accessibility actions use them to leave out keys without data.
    val hasValueAt = remember(displayKeys, availableKeys) {
        BooleanArray(displayKeys.size) { index ->
            availableKeys == null || displayKeys[index] in availableKeys
        }
    }
    // rememberUpdatedState lets the long-lived pointerInput coroutine call the latest callback,
    // haptic and enabled flag without restarting the gesture loop on each recomposition.
    val currentOnKeySelected by rememberUpdatedState(onKeySelected)
    val initialHaptic = rememberCouiScaledHaptic()
    val currentHaptic by rememberUpdatedState(initialHaptic)
    val currentHapticFeedbackEnabled by rememberUpdatedState(hapticFeedbackEnabled)
    val scope = rememberCoroutineScope()
    // Cache sized for one layout per key plus two more, so re-measuring labels in drawWithCache
    // can be served from it.
    val textMeasurer = rememberTextMeasurer(cacheSize = displayKeys.size + 2)
    // Remembered without keys, so selectedKey seeds the state only on first composition. Later
    // values arrive through the LaunchedEffect below.
    val state = remember { IndexBarState(selectedKey) }
    val collectStarPainter = rememberVectorPainter(CollectStarIcon)

    // Transient highlight: follow the external selection only between gestures, so a drag-driven
    // key is not snapped back while the user is still moving.
    LaunchedEffect(selectedKey) {
        // A change to selectedKey during a touch is dropped, not queued. It only takes effect if
        // selectedKey changes again after the gesture ends.
        if (!state.inTouch) state.externalKey = selectedKey
    }

    val barModifier = modifier
        .semantics {
            // One accessibility action per key that has data, labelled with the key string itself.
            // This lets users select a key without the drag gesture; the collect key appears under
            // its own string.
            customActions = displayKeys.filterIndexed { index, _ -> hasValueAt[index] }.map { key ->
                CustomAccessibilityAction(key) {
                    currentOnKeySelected(key)
                    true
                }
            }
        }
        .pointerInput(displayKeys, hasValueAt, showCollectKey) {
            // One tracker per pointerInput session. It is reset on each down, so haptic strength
            // reflects only the current gesture's vertical speed.
            val velocityTracker = VelocityTracker()
            // -1 means no tick has played yet, which lets the very first selection vibrate
            // whatever its uptime.
            var lastVibrateTime = -1L

            // Shared by the down and every drag move. It resolves y to a row and, only when the
            // resolved key differs from the one shown, updates state, plays haptics, notifies the
            // caller and shows the bubble.
            fun handleIndexSelection(rows: IndexRows, yPx: Float, isTouchMove: Boolean, uptimeMillis: Long) {
                // A null hit leaves the previous key, row and bubble untouched.
                val hit = rows.select(yPx, hasValueAt) ?: return
                val selectedKey = displayKeys[hit.originalIndex]
                // Moving within the same key produces no callback and no haptic, so the caller
                // hears about each key change once.
                if (selectedKey == state.displayKey) return
                state.displayKey = selectedKey
                // Haptics also require a row change, so moving between keys folded into one dot
                // row updates the key without a tick. The interval check then throttles fast
                // drags.
                if (hit.rowIndex != state.selectedRow
                    && currentHapticFeedbackEnabled
                    && (lastVibrateTime < 0
                        || uptimeMillis - lastVibrateTime >= INDEX_BAR_MIN_VIBRATE_INTERVAL_MILLIS)
                ) {
                    lastVibrateTime = uptimeMillis
                    // Intensity follows current speed. For example, 4000 px/s gives a fraction of
                    // 0.5, 75 percent, and a strength of 0.75.
                    currentHaptic(
                        CouiHapticEffect.Strength,
                        indexBarHapticIntensity(
                            abs(velocityTracker.calculateVelocity().y),
                        ),
                    )
                }

                // Stored only after the haptic check, because that check compares against the
                // previous row.
                state.selectedRow = hit.rowIndex
                val touchedRow = rows.rows[hit.rowIndex]
                state.bubbleText = selectedKey
                state.bubbleIsCollect = showCollectKey && hit.originalIndex == 0
                // The bubble is centred vertically on the touched row, in the bar's own
                // coordinates. The measure policy reads this value at placement.
                state.bubbleCenterY = (touchedRow.top + touchedRow.bottom) * 0.5f
                currentOnKeySelected(selectedKey)
                state.showBubble(scope, isTouchMove)
            }

            awaitEachGesture {
                // Rows are rebuilt at each down from the current size, so a resize takes effect on
                // the next gesture. Moves within one gesture reuse these rows.
                val rows = buildIndexRows(displayKeys.size, showCollectKey, size.height.toFloat(), density = this)
                // requireUnconsumed is false so the bar still reacts when another handler has
                // already consumed the down.
                val down = awaitFirstDown(requireUnconsumed = false)
                velocityTracker.resetTracking()
                // Only y is tracked, with x fixed at 0, so horizontal wobble does not raise the
                // measured speed.
                velocityTracker.addPosition(down.uptimeMillis, Offset(0f, down.position.y))
                // Called before the first selection and paired with endTouch once the drag
                // finishes.
                state.beginTouch()
                handleIndexSelection(
                    rows = rows,
                    yPx = down.position.y,
                    isTouchMove = false,
                    uptimeMillis = down.uptimeMillis,
                )
                // drag returns when the pointer lifts or is cancelled. Every move in between is
                // handled, including y values outside the bar, which are passed to select as they
                // are.
                drag(down.id) { change ->
                    velocityTracker.addPosition(change.uptimeMillis, Offset(0f, change.position.y))
                    handleIndexSelection(
                        rows = rows,
                        yPx = change.position.y,
                        isTouchMove = true,
                        uptimeMillis = change.uptimeMillis,
                    )
                }
                state.endTouch()
                // The hide animation runs in the composition scope, so it continues after this
                // gesture block moves on to wait for the next down.
                scope.launch { state.animateBubble(visible = false, isTouchMove = false) }
            }
        }
        .drawWithCache {
            // Same geometry as the pointer handler, computed from the drawn size. Rows and text
            // layouts are reused across frames until the cache is rebuilt.
            val rows = buildIndexRows(displayKeys.size, showCollectKey, size.height, density = this)
            val labelStyle = TextStyle(fontSize = AlphabetIndexBarDefaults.KeyTextSize.toSp(), fontWeight = FontWeight.Medium)
            val dotStyle = TextStyle(fontSize = AlphabetIndexBarDefaults.DotTextSize.toSp(), fontWeight = FontWeight.Medium)
            // The star is drawn as a square of this size, which equals the collect row height set
            // by buildIndexRows.
            val starSizePx = AlphabetIndexBarDefaults.CollectIconSize.toPx()
            // Layout depends only on size/key text, not color or selection, so cache it with the row metrics.
            val labelLayouts = rows.rows.map { row ->
                when {
                    // Collect rows are painted with the vector painter, so they need no text
                    // layout. The null also makes the text branch skip them.
                    row.isCollect -> null
                    // Every dot row measures the same text and style, so repeats can come from the
                    // measurer cache.
                    row.isDot -> textMeasurer.measure(text = DOT_TEXT, style = dotStyle, softWrap = false, maxLines = 1)
                    else -> textMeasurer.measure(text = displayKeys[row.originalIndex], style = labelStyle, softWrap = false, maxLines = 1)
                }
            }
            // Both tints are built once per cache pass rather than on every frame.
            val defaultStarFilter = ColorFilter.tint(colors.keyColor)
            val selectedStarFilter = ColorFilter.tint(colors.selectedKeyColor)
            onDrawBehind {
                // Read on each draw from the shared state. A row is highlighted only when its
                // index equals this value.
                val selectedRow = state.highlightedRow(rows, displayKeys, hasValueAt)
                rows.rows.forEachIndexed { rowIndex, row ->
                    val isRowSelected = rowIndex == selectedRow
                    val centerY = (row.top + row.bottom) * 0.5f
                    if (row.isCollect) {
                        // Centres the star horizontally. For example, a 24 px bar with a 12 px
                        // star gives a 6 px inset on each side. The star top sits at the row top
                        // and fills the collect row.
                        val imageInset = (size.width - starSizePx) * 0.5f
                        translate(left = imageInset, top = row.top) {
                            with(collectStarPainter) {
                                draw(
                                    size = Size(starSizePx, starSizePx),
                                    colorFilter = if (isRowSelected) selectedStarFilter else defaultStarFilter,
                                )
                            }
                        }
                    } else {
                        val label = labelLayouts[rowIndex]
                        if (label == null) return@forEachIndexed
                        // Selection wins over the dot color, so a highlighted dot row is drawn in
                        // the selected color.
                        val labelColor = when {
                            isRowSelected -> colors.selectedKeyColor
                            row.isDot -> colors.dotColor
                            else -> colors.keyColor
                        }
                        // Centres the label in its row. For example, a 10 px wide label in a 24 px
                        // bar starts at 7 px.
                        val labelLeft = (size.width - label.size.width) * 0.5f
                        val labelTop = centerY - label.size.height * 0.5f
                        drawText(label, color = labelColor, topLeft = Offset(labelLeft, labelTop))
                    }
                }
            }
        }

    // Remembered per key list and collect flag. Bubble position, alpha and scale are read from the
    // state at placement, not captured here.
    val measurePolicy = remember(displayKeys, showCollectKey) {
        MeasurePolicy { measurables, constraints ->
            val bubbleWidthPx = AlphabetIndexBarDefaults.Width.roundToPx()
            // An unbounded limit forces buildIndexRows into the uncompressed branch, so fullHeight
            // is padding plus every row. The bar asks for this height; smaller constraints shrink
            // it, and the draw and gesture passes then compress.
            val bubbleLimitHeight = buildIndexRows(displayKeys.size, showCollectKey, limitHeight = Float.MAX_VALUE, this).fullHeight
            val fullHeightPx = bubbleLimitHeight.roundToInt()
            // For example, a full height of 700 px under a 500 px maximum gives a 500 px bar.
            val heightLimitPx = constraints.constrainHeight(fullHeightPx)
            val bubbleSizePx = AlphabetIndexBarDefaults.BubbleSize.roundToPx()
            // Expects exactly one child, the bubble, measured as a fixed square.
            val bubblePlaceable = measurables.first().measure(Constraints.fixed(bubbleSizePx, bubbleSizePx))
            layout(constraints.constrainWidth(bubbleWidthPx), heightLimitPx) {
                val bubbleGap = AlphabetIndexBarDefaults.BubbleGap.roundToPx()
                // A negative x places the bubble left of the bar, outside its bounds, one gap
                // away. For example, a 16 px gap and a 56 px bubble give -72. placeRelative
                // mirrors this position in right-to-left layouts.
                val bubbleLeft = -(bubbleGap + bubbleSizePx)
                val bubbleTop = (state.bubbleCenterY - bubbleSizePx * 0.5f).roundToInt()
                // Alpha and scale are set in the layer block, so changing them touches only the
                // layer's properties rather than re-measuring.
                bubblePlaceable.placeRelativeWithLayer(bubbleLeft, bubbleTop) {
                    alpha = state.bubbleAlpha.value
                    scaleX = state.bubbleScale.value
                    scaleY = state.bubbleScale.value
                }
            }
        }
    }

    Layout(
        modifier = barModifier,
        measurePolicy = measurePolicy,
        content = {
            IndexBubble(
                text = state.bubbleText,
                isCollect = state.bubbleIsCollect,
                colors = colors,
            )
        },
    )
}

/**
 * Circular bubble body: a star icon for the collect key, otherwise the key text centred in the
 * circle.
 */
@Composable
private fun IndexBubble(text: String, isCollect: Boolean, colors: AlphabetIndexBarColors) {
    // Cap the effective font scale so the label stays inside the bubble at large system font sizes.
    val density = LocalDensity.current
    val fontScale = density.fontScale
    val labelStyle = COUITheme.textStyles.headlineM
    val scaledLabelStyle = remember(labelStyle, fontScale) {
        // Divides out the scale above the cap. At a system scale of 2.0 the factor is 1.35 / 2.0 =
        // 0.675, so the rendered size equals a 1.35 scale. At 1.35 or below the factor is 1.
        val labelFontScale = minOf(fontScale, BUBBLE_MAX_FONT_SCALE) / fontScale
        labelStyle.copy(fontSize = labelStyle.fontSize * labelFontScale)
    }

    // The shadow modifier comes before the background, so it is drawn beneath the filled circle.
    Box(
        modifier = Modifier
            .dropShadow(shape = CircleShape, shadow = BubbleShadow)
            .background(color = colors.bubbleColor, shape = CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // For the collect key the text is ignored and only the star is shown.
        if (isCollect) {
            Icon(
                imageVector = CollectStarPopupIcon,
                contentDescription = null,
                tint = colors.bubbleContentColor,
            )
        } else {
            Text(
                text = text,
                color = colors.bubbleContentColor,
                maxLines = 1,
                style = scaledLabelStyle,
            )
        }
    }
}

/**
 * Lays rows out from the top padding downward. If every row fits inside limitHeight minus padding,
 * each key gets its own row. Otherwise the first listed compression level that fits is used and
 * runs of keys fold into dot rows; if none fits, the rows are empty. fullHeight is the
 * uncompressed height in every case.
 */
private fun buildIndexRows(
    keyCount: Int,
    showCollectKey: Boolean,
    limitHeight: Float,
    density: Density,
): IndexRows {
    val verticalPadding = with(density) { AlphabetIndexBarDefaults.VerticalPadding.toPx() }
    val letterRowHeight = with(density) { AlphabetIndexBarDefaults.RowHeight.toPx() }
    val collectRowHeight = if (showCollectKey) {
        with(density) { AlphabetIndexBarDefaults.CollectIconSize.toPx() }
    } else {
        0f
    }

    // Letter count without the collect key, which never folds into a dot.
    val indexCount = if (showCollectKey) keyCount - 1 else keyCount
    val indexLevels = letterLimitLevels(
        letterSize = indexCount,
        collectSize = collectRowHeight,
        letterHeight = letterRowHeight,
    )
    // The level 0 height, meaning every row shown; 0 when no level was produced.
    val defaultHeight = indexLevels.firstOrNull()?.limitHeight ?: 0f
    val fullHeight = verticalPadding * 2f + defaultHeight
    // For example, a 600 px limit with 10 px padding leaves 580 px for rows.
    val availableHeight = limitHeight - 2f * verticalPadding

    val rows = ArrayList<IndexRow>(keyCount)
    var rowTop = verticalPadding
    val firstIndexedKeyIndex = if (showCollectKey) 1 else 0
    if (defaultHeight <= availableHeight) {
        if (showCollectKey) {
            rows += IndexRow(
                originalIndex = 0,
                isCollect = true,
                isDot = false,
                hidden = EmptyHidden,
                top = rowTop,
                bottom = rowTop + collectRowHeight,
            )
            rowTop += collectRowHeight
        }
        for (keyIndex in firstIndexedKeyIndex until keyCount) {
            rows += IndexRow(
                originalIndex = keyIndex,
                isCollect = false,
                isDot = false,
                hidden = EmptyHidden,
                top = rowTop,
                bottom = rowTop + letterRowHeight,
            )
            rowTop += letterRowHeight
        }
        return IndexRows(rows = rows, compressed = false, fullHeight = fullHeight)
    }

    // Empty rows mean nothing is drawn and no hit can land.
    val level = indexLevels.firstOrNull { availableHeight >= it.limitHeight }
        ?: return IndexRows(rows = emptyList(), compressed = true, fullHeight = fullHeight)

    if (showCollectKey) {
        rows += IndexRow(
            originalIndex = 0,
            isCollect = true,
            isDot = false,
            hidden = EmptyHidden,
            top = rowTop,
            bottom = rowTop + collectRowHeight,
        )
        rowTop += collectRowHeight
    }

    // countFromShowLetter at 0 forces a letter row. Below level 5, each dot resets it, so letters
    // and dots alternate until dotSize dots are used, then the rest are letters. At level 5 it
    // keeps counting, so dots follow one another after the first letter.
    var countFromShowLetter = 0
    var dotIndex = 0
    var keyIndex = firstIndexedKeyIndex
    while (keyIndex < keyCount) {
        if (countFromShowLetter == 0 || dotIndex >= level.dotSize) {
            rows += IndexRow(
                originalIndex = keyIndex,
                isCollect = false,
                isDot = false,
                hidden = EmptyHidden,
                top = rowTop,
                bottom = rowTop + letterRowHeight,
            )
            countFromShowLetter++
        } else {
            // At least one key per dot, so the loop always advances.
            val hiddenGroupSize = letterSizeFromDot(level, dotIndex, indexCount).coerceAtLeast(1)
            dotIndex++
            countFromShowLetter = if (level.dotLevel >= 5) countFromShowLetter + 1 else 0
            // Clamped so a group never runs past the last key.
            val groupEnd = (keyIndex + hiddenGroupSize).coerceAtMost(keyCount)
            // Lists every original index this dot row covers, starting with keyIndex itself.
            val displayedKeyIndexes = IntArray(groupEnd - keyIndex) { offset -> keyIndex + offset }
            rows += IndexRow(
                originalIndex = keyIndex,
                isCollect = false,
                isDot = true,
                hidden = displayedKeyIndexes,
                top = rowTop,
                bottom = rowTop + letterRowHeight,
            )
            // Points at the group's last key; the increment below then moves past the whole group.
            keyIndex = groupEnd - 1
        }
        rowTop += letterRowHeight
        keyIndex++
    }

    return IndexRows(rows = rows, compressed = true, fullHeight = fullHeight)
}

/**
 * Tries levels 0 to 5 in order. At the first level that returns null it appends level 5 if that
 * one is possible, then stops. The result is an unbroken run of levels, optionally followed by
 * level 5.
 */
private fun letterLimitLevels(letterSize: Int, collectSize: Float, letterHeight: Float): List<LetterLimitLevel> {
    val result = ArrayList<LetterLimitLevel>(6)
    for (level in 0 until 6) {
        val limit = showLettersSize(letterSize, collectSize, letterHeight, level)
        if (limit == null) {
            showLettersSize(letterSize, collectSize, letterHeight, 5)?.let { result += it }
            return result
        }
        result += limit
    }
    return result
}

/**
 * For one level, returns how many rows stay visible, how many dots there are, and the total
 * height. For example, with letterSize 26: level 1 keeps 24 rows with 11 dots, level 2 keeps 18
 * with 8, level 3 keeps 14 with 6, level 4 keeps 10 with 4, and level 5 keeps 9 with 6.
 */
private fun showLettersSize(letterSize: Int, collectSize: Float, letterHeight: Float, level: Int): LetterLimitLevel? {
    val nonIndexedKeys = 1
    val indexCount = letterSize - nonIndexedKeys
    // With fewer than eight letters, only level 0 exists.
    if (indexCount < MIN_LETTERS_FOR_DOTS && level != 0) return null
    val rawCount = indexCount - 1
    return when (level) {
        0 -> {
            LetterLimitLevel(
                dotLevel = 0,
                dotSize = 0,
                showLetterSize = letterSize,
                limitHeight = collectSize + letterSize * letterHeight,
                replenishIndex = -1,
            )
        }
        1 -> {
            // rawCount 24 is even, so 2 rows are removed, giving 24 visible rows for letterSize
            // 26.
            val removedFromCount = if (rawCount % 2 == 0) 2 else 1
            val showLetterSize = letterSize - removedFromCount
            val dotSize = (showLetterSize - nonIndexedKeys - 1) / 2
            if (showLetterSize - nonIndexedKeys < MIN_LETTERS_FOR_DOTS) return null
            LetterLimitLevel(
                dotLevel = 1,
                dotSize = dotSize,
                showLetterSize = showLetterSize,
                limitHeight = collectSize + showLetterSize * letterHeight,
                replenishIndex = removedFromCount,
            )
        }
        2, 3, 4 -> {
            val divisor = level + 1
            val removedFromCount = rawCount % divisor
            val dotSize = rawCount / divisor
            // Each dot stands in for `level` keys with a single row. For example, with letterSize
            // 26 at level 3: 26 - 18 + 6 - 0 = 14.
            val showLetterSize = letterSize - dotSize * level + dotSize - removedFromCount
            if (showLetterSize - nonIndexedKeys < MIN_LETTERS_FOR_DOTS) return null
            LetterLimitLevel(
                dotLevel = level,
                dotSize = dotSize,
                showLetterSize = showLetterSize,
                limitHeight = collectSize + showLetterSize * letterHeight,
                replenishIndex = removedFromCount,
            )
        }
        5 -> {
            val dotSize = 6
            val showLetterSize = nonIndexedKeys + 8
            if (showLetterSize - nonIndexedKeys < MIN_LETTERS_FOR_DOTS) return null
            LetterLimitLevel(
                dotLevel = 5,
                dotSize = dotSize,
                showLetterSize = showLetterSize,
                limitHeight = collectSize + showLetterSize * letterHeight,
                replenishIndex = (rawCount - 1) % dotSize,
            )
        }
        else -> null
    }
}

/**
 * Counts how many keys a given dot folds. The hidden total is spread evenly, and any remainder
 * goes to the last dots. For example, 10 hidden keys over 4 dots give base 2, remainder 2; with
 * replenishIndex 2, dots 2 and 3 take 3 keys each and the others take 2.
 */
private fun letterSizeFromDot(level: LetterLimitLevel, dotIndex: Int, letterSize: Int): Int {
    val dotSize = level.dotSize
    // With no dots this returns 0; the caller raises that to 1.
    if (dotSize <= 0) return 0
    val hiddenLetterCount = letterSize - level.showLetterSize + dotSize
    val base = hiddenLetterCount / dotSize
    return when (hiddenLetterCount % dotSize) {
        0 -> base
        // A remainder of 1 goes only to the last dot.
        1 -> if (dotIndex == dotSize - 1) base + 1 else base
        else -> if (dotIndex >= dotSize - level.replenishIndex) base + 1 else base
    }
}

/**
 * Maps speed linearly onto 0.5 to 1.0 strength. For example, 2000 px/s gives fraction 0.25, 62.5
 * percent, which truncates to 62 and returns 0.62. Negative speed clamps to 0.5.
 */
internal fun indexBarHapticIntensity(speed: Float): Float {
    val fraction = (speed / INDEX_BAR_TRACKER_MAX_VELOCITY).coerceIn(0f, 1f)
    val intensityPercent = INDEX_BAR_MIN_HAPTIC_INTENSITY +
        fraction * (INDEX_BAR_MAX_HAPTIC_INTENSITY - INDEX_BAR_MIN_HAPTIC_INTENSITY)
    return intensityPercent.toInt()
        .coerceIn(INDEX_BAR_MIN_HAPTIC_INTENSITY, INDEX_BAR_MAX_HAPTIC_INTENSITY) / 100f
}
