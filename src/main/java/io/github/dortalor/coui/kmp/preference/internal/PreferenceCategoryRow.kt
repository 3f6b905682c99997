/*
 * Lays out one preference category header: a title frame that takes the width left over, holding
 * the title text followed by either an icon or a badge, and an optional trailing widget. The title
 * type is provided to the icon and widget and also selects the title's style, margins, minimum
 * height and icon spacing from PreferenceCategoryDefaults. The gap before the widget depends on
 * whether the title carries an icon or badge.
 */
package io.github.dortalor.coui.kmp.preference.internal

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.Badge
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.preference.LocalPreferenceCategoryTitleType
import io.github.dortalor.coui.kmp.preference.PreferenceCategoryDefaults
import io.github.dortalor.coui.kmp.preference.PreferenceCategoryTitleType

/**
 * Added to WidgetFrameMarginStart only when the title has neither icon nor badge.
 */
private val TitleMarginEnd = 8.dp
private val WidgetFrameMarginStart = 8.dp

@Composable
fun PreferenceCategoryRow(
    title: String,
    titleColor: Color,
    insideMargin: PaddingValues,
    modifier: Modifier = Modifier,
    titleType: PreferenceCategoryTitleType = PreferenceCategoryTitleType.Small,
    titleIcon: (@Composable () -> Unit)? = null,
    titleBadge: String? = null,
    widget: (@Composable RowScope.() -> Unit)? = null
) {
    // The icon wins over the badge. For example, passing an icon and a badge of "New" shows only
    // the icon, and an empty badge string shows nothing.
    val hasBadge = titleIcon == null && !titleBadge.isNullOrEmpty()

    // The icon and widget lambdas run inside this provider, so they can read the same title type.
    CompositionLocalProvider(LocalPreferenceCategoryTitleType provides titleType) {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .padding(insideMargin),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Title Frame (Weight 1)
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f, fill = false) lets a long title shrink within the frame, so the icon
                // or badge after it stays visible and sits right after the text instead of at the
                // frame's end.
                Text(
                    text = title,
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .padding(vertical = PreferenceCategoryDefaults.titleVerticalMargin(titleType))
                        .heightIn(min = PreferenceCategoryDefaults.titleMinHeight(titleType))
                        .wrapContentHeight()
                        .semantics { heading() },
                    color = titleColor,
                    style = PreferenceCategoryDefaults.titleTextStyle(titleType)
                )

                // Only one adornment is drawn, each with its own spacing before it.
                if (titleIcon != null) {
                    Spacer(Modifier.width(PreferenceCategoryDefaults.titleIconSpacing(titleType)))
                    titleIcon()
                } else if (hasBadge) {
                    Spacer(Modifier.width(PreferenceCategoryDefaults.TitleBadgeSpacing))
                    Badge(text = titleBadge ?: "")
                }
            }

            // Widget Frame (Wrap)
            if (widget != null) {
                // With no icon or badge the gap is 8 + 8 = 16dp. With either one it is 8dp.
                val widgetStartMargin = if (titleIcon != null || hasBadge) {
                    WidgetFrameMarginStart
                } else {
                    TitleMarginEnd + WidgetFrameMarginStart
                }
                Spacer(Modifier.width(widgetStartMargin))
                widget()
            }
        }
    }
}
