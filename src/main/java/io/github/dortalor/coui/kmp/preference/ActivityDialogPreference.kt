/*
 * Shows a settings row that, when tapped, slides in a full-screen page listing entries as radio
 * rows, and hands the chosen index back to the caller. One `MutableState<Boolean>` created in the
 * row composable is shared by everything. The row sets it to true. The popup layer receives the
 * state object itself. The page sets it back to false on back or on a pick. The slide direction is
 * mirrored for right-to-left layouts, and a back-arrow vector is built lazily for reuse.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.BasicComponentColors
import io.github.dortalor.coui.kmp.basic.BasicComponentDefaults
import io.github.dortalor.coui.kmp.basic.Card
import io.github.dortalor.coui.kmp.basic.CardListGroup
import io.github.dortalor.coui.kmp.basic.CardListPosition
import io.github.dortalor.coui.kmp.basic.IconButton
import io.github.dortalor.coui.kmp.basic.LocalCardListPosition
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.basic.SmallTopAppBar
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.COUIPopupUtils

/**
 * 子页面列表偏好设置 (从右向左滑入大Activity页面)
 */
@Composable
fun ActivityDialogPreference(
    entries: List<ListPreferenceEntry>,
    selectedIndex: Int,
    onSelectedIndexChange: (Int) -> Unit,
    title: String,
    modifier: Modifier = Modifier,
    titleColor: BasicComponentColors = BasicComponentDefaults.titleColor(),
    summary: String? = null,
    summaryColor: BasicComponentColors = BasicComponentDefaults.summaryColor(),
    dialogTitle: String = title,
    startAction: @Composable (() -> Unit)? = null,
    bottomAction: @Composable (() -> Unit)? = null,
    insideMargin: PaddingValues = BasicComponentDefaults.InsideMargin,
    cardListPosition: CardListPosition = LocalCardListPosition.current,
    enabled: Boolean = true,
    showValue: Boolean = true,
    renderInRootScaffold: Boolean = true
) {
    // Owned here and passed by reference rather than by value, so writes made inside the page
    // reach both the popup and the row's held-down look.
    val pageShown = remember { mutableStateOf(false) }
    val hasEntries = entries.isNotEmpty()
    // An empty list disables the row even when `enabled` is true: with no entries, `actualEnabled`
    // is false and the click guard below never opens the page.
    val actualEnabled = enabled && hasEntries

    ArrowPreference(
        title = title,
        modifier = modifier,
        startAction = startAction,
        titleColor = titleColor,
        summary = summary,
        summaryColor = summaryColor,
        endActions = {
            val valueText = entries.getOrNull(selectedIndex)?.text
            if (showValue && !valueText.isNullOrBlank()) {
                // `getOrNull` yields null when `selectedIndex` is out of range (for example -1, or
                // 3 with three entries), so no value is drawn; blank labels are hidden too.
                Text(
                    text = valueText,
                    fontSize = COUITheme.textStyles.bodyS.fontSize,
                    color = if (actualEnabled) {
                        // The value colour follows `actualEnabled`, not `enabled`, so an empty
                        // list also greys the text.
                        COUITheme.colorScheme.labelSecondary
                    } else {
                        COUITheme.colorScheme.disabledNeutral
                    },
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        },
        bottomAction = bottomAction,
        insideMargin = insideMargin,
        cardListPosition = cardListPosition,
        holdDownState = pageShown.value,
        enabled = actualEnabled,
        onClick = { if (actualEnabled) pageShown.value = true }
    )

    val layoutDirection = LocalLayoutDirection.current

    // Keyed on layout direction, so the transitions are rebuilt only when that direction flips,
    // not on every recomposition.
    val enterTransition = remember(layoutDirection) { activityOpenTransition(layoutDirection) }
    val exitTransition = remember(layoutDirection) { activityCloseTransition(layoutDirection) }

    // With no entries the content is null, so nothing is given to render even if the state were
    // true.
    COUIPopupUtils.PopupLayout(
        isShow = pageShown,
        enterTransition = enterTransition,
        exitTransition = exitTransition,
        enableWindowDim = false,
        renderInRootScaffold = renderInRootScaffold,
        content = if (hasEntries) {
            {
                ActivityDialogPage(
                    entries = entries,
                    selectedIndex = selectedIndex,
                    onSelectedIndexChange = onSelectedIndexChange,
                    dialogTitle = dialogTitle,
                    pageShown = pageShown
                )
            }
        } else null
    )
}

@Composable
private fun ActivityDialogPage(
    entries: List<ListPreferenceEntry>,
    selectedIndex: Int,
    onSelectedIndexChange: (Int) -> Unit,
    dialogTitle: String,
    pageShown: MutableState<Boolean>
) {
    // Click lambdas are created once per item; reading through this updated state makes them call
    // the newest callback the parent passed, not the one captured first.
    val currentOnSelectedIndexChange by rememberUpdatedState(onSelectedIndexChange)
    val backgroundColor = COUITheme.colorScheme.backgroundWithCard

    // The page paints its own opaque background because the popup runs with window dim turned off.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor)
    ) {
        SmallTopAppBar(
            title = dialogTitle,
            navigationIcon = {
                IconButton(
                    onClick = { pageShown.value = false }
                ) {
                    backArrowIcon()
                }
            },
            backgroundColor = backgroundColor
        )
        // `weight(1f)` gives the scroll area the height left under the app bar, which bounds
        // `verticalScroll`. The bottom navigation-bar inset is applied before the list padding, so
        // that padding sits inside the inset and the last row clears the bar.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom))
                .padding(ActivityDialogPreferenceDefaults.ListContentPadding),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Card(
                modifier = Modifier.fillMaxWidth()
            ) {
                CardListGroup {
                    // Selection is not stored locally. A row shows as selected only when the
                    // parent passes back a new `selectedIndex` equal to its position.
                    entries.forEachIndexed { index, entry ->
                        item(index) {
                            // In `onClick`, the parent is told of the pick before the page is
                            // hidden, so both happen in the same click handler.
                            RadioButtonPreference(
                                title = entry.text,
                                summary = entry.summary,
                                selected = index == selectedIndex,
                                radioButtonLocation = RadioButtonLocation.End,
                                enabled = entry.enabled,
                                onClick = {
                                    currentOnSelectedIndexChange(index)
                                    pageShown.value = false
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Opening and closing share one duration but use slightly different easing curves.
 */
private val OpenSlideEasing = CubicBezierEasing(0.3f, 0.1f, 0.3f, 1.0f)
private val CloseSlideEasing = CubicBezierEasing(0.25f, 0.1f, 0.3f, 1.0f)

/**
 * The lambda receives the full page width and returns the starting offset. For a width of 1080,
 * the page starts at x = 1080 (off the right edge) in left-to-right layouts, and at -1080 (off the
 * left edge) in right-to-left ones.
 */
private fun activityOpenTransition(layoutDirection: LayoutDirection): EnterTransition =
    slideInHorizontally(
        animationSpec = tween(
            durationMillis = ActivityDialogPreferenceDefaults.TransitionDurationMillis,
            easing = OpenSlideEasing
        )
    ) { it * (if (layoutDirection == LayoutDirection.Rtl) -1 else 1) }

/**
 * This mirrors the open transition, so the page leaves toward the same edge it came from.
 */
private fun activityCloseTransition(layoutDirection: LayoutDirection): ExitTransition =
    slideOutHorizontally(
        animationSpec = tween(
            durationMillis = ActivityDialogPreferenceDefaults.TransitionDurationMillis,
            easing = CloseSlideEasing
        )
    ) { it * (if (layoutDirection == LayoutDirection.Rtl) -1 else 1) }

/**
 * The `lazy` delegate builds the vector once, on first read. `autoMirror` flips it horizontally in
 * right-to-left layouts, so the arrow keeps pointing toward the start edge.
 */
internal val BackArrow: ImageVector by lazy {
    ImageVector.Builder(
        name = "CouiBackArrow",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
        autoMirror = true
    ).apply {
        // The arrow is stroke-only with round caps and joins; the black stroke colour is the value
        // set in the path itself.
        path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.4f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        ) {
            // There are three separate subpaths, each begun with `moveTo`: an upper diagonal down
            // to the tip at (2.5, 12), a lower diagonal from the tip, and a horizontal shaft from
            // the tip to the right side.
            moveTo(10.1f, 4.4f)
            lineTo(2.5f, 12.0f)
            moveTo(2.5f, 12.0f)
            lineTo(10.1f, 19.6f)
            moveTo(2.5f, 12.0f)
            lineTo(21.5f, 12.001f)
        }
    }.build()
}
