/*
 * Builds a preference category header: PreferenceCategory works out the title's padding and color,
 * then passes them with the other arguments to PreferenceCategoryRow. When there is no end widget,
 * the end padding is widened to at least the start padding, and this is recomputed only when
 * insideMargin or the layout direction changes. An unspecified titleColor is replaced by
 * PreferenceCategoryDefaults.titleColor, chosen from the title type and whether an icon is
 * present. Two layout modifiers measure a child and add padding that shrinks as the child gets
 * shorter, centering the child vertically.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.offset

import io.github.dortalor.coui.kmp.preference.internal.PreferenceCategoryRow

import kotlin.math.min
import kotlin.ranges.coerceAtLeast

/**
 * Static local whose value is Small wherever no provider sets it.
 */
internal val LocalPreferenceCategoryTitleType = staticCompositionLocalOf {
    PreferenceCategoryTitleType.Small
}

@Composable
public fun PreferenceCategory(
    title: String,
    modifier: Modifier = Modifier,
    titleType: PreferenceCategoryTitleType = PreferenceCategoryTitleType.Small,
    marginStartType: PreferenceCategoryMarginStartType = PreferenceCategoryMarginStartType.Large,
    titleBadge: String? = null,
    titleColor: Color = Color.Unspecified,
    insideMargin: PaddingValues = PreferenceCategoryDefaults.insideMargin(marginStartType),
    titleIcon: (@Composable () -> Unit)? = null,
    endWidget: (@Composable RowScope.() -> Unit)? = null
) {
    val layoutDirection = LocalLayoutDirection.current

    // Without an end widget, the end padding is at least as large as the start padding.
    val titleMargin = if (endWidget == null) {
        // Keyed on both inputs because start and end padding resolve differently in LTR and RTL.
        // For example, start 24dp and end 16dp give an end of 24dp.
        remember(insideMargin, layoutDirection) {
            val start = insideMargin.calculateStartPadding(layoutDirection)
            val top = insideMargin.calculateTopPadding()
            val end = insideMargin.calculateEndPadding(layoutDirection)
            val bottom = insideMargin.calculateBottomPadding()

            PaddingValues(
                start = start,
                top = top,
                end = maxOf(start, end),
                bottom = bottom
            )
        }
    } else {
        insideMargin
    }

    // Color.Unspecified acts as the "use default" signal, so any explicit color, even a
    // transparent one, is kept.
    val r_titleColor = if (titleColor != Color.Unspecified) {
        titleColor
    } else {
        PreferenceCategoryDefaults.titleColor(titleType, titleIcon != null)
    }

    PreferenceCategoryRow(
        title = title,
        titleColor = r_titleColor,
        insideMargin = titleMargin,
        modifier = modifier,
        titleType = titleType,
        titleIcon = titleIcon,
        titleBadge = titleBadge,
        widget = endWidget,
    )
}

// Horizontal padding on both sides, capped at half the content height; content is centered vertically.
internal fun Modifier.halfHeightHorizontalPadding(fixPaddingEnd: Dp): Modifier = layout { measurable, constraints ->
    val paddingPx = fixPaddingEnd.roundToPx()
    // The child's width budget removes padding on both sides, and minWidth 0 lets it be narrower
    // than the incoming minimum. At density 2, 8dp becomes 16px, so a 200px max leaves the child
    // 168px.
    val placeable = measurable.measure(constraints.copy(minWidth = 0).offset(horizontal = -2 * paddingPx))
    // A 20px-tall child with 16px padding gets 10px on each side.
    val actualPadding = min(placeable.height / 2, paddingPx)
    // The result is clamped to the incoming bounds. A 50px child with 10px sides gives 70px.
    val width = constraints.constrainWidth(placeable.width + actualPadding * 2)
    val height = constraints.constrainHeight(placeable.height)
    layout(width, height) {
        // placeRelative mirrors x in RTL, and the y offset centers the child when constrainHeight
        // raised the height.
        placeable.placeRelative(actualPadding, (height - placeable.height) / 2)
    }
}

// End margin reduced by half the content height, never below zero; content is centered vertically.
internal fun Modifier.halfHeightEndMargin(fixPaddingEnd: Dp): Modifier = layout { measurable, constraints ->
    val paddingPx = fixPaddingEnd.roundToPx()
    val placeable = measurable.measure(constraints.copy(minWidth = 0).offset(horizontal = -paddingPx))
    // With 16px padding, a 20px-tall child leaves 6px, and a child 32px or taller gets 0.
    val actualMargin = (paddingPx - placeable.height / 2).coerceAtLeast(0)
    val width = constraints.constrainWidth(placeable.width + actualMargin)
    val height = constraints.constrainHeight(placeable.height)
    layout(width, height) {
        // The child sits at the start edge, so the margin is trailing space only.
        placeable.placeRelative(0, (height - placeable.height) / 2)
    }
}
