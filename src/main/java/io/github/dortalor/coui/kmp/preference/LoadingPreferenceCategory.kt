/*
 * Draws a preference category header whose trailing area is either a loading indicator or content
 * supplied by the caller. All title layout, colour and margin handling is passed to
 * PreferenceCategoryRow, and this code supplies only the trailing RowScope lambda. Defaults for
 * colours and margins are computed from titleType and marginStartType at the call site.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.basic.ProgressIndicatorDefaults
import io.github.dortalor.coui.kmp.basic.RotatingProgressIndicator
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.preference.internal.PreferenceCategoryRow

/** 加载中时在标题行末尾显示可选的 [loadingText] 与旋转指示器；否则显示 [endContent]。 */
@Composable
public fun LoadingPreferenceCategory(
    title: String,
    modifier: Modifier = Modifier,
    loading: Boolean = true,
    paused: Boolean = false,
    loadingText: String? = null,
    titleType: PreferenceCategoryTitleType = PreferenceCategoryTitleType.Small,
    marginStartType: PreferenceCategoryMarginStartType = PreferenceCategoryMarginStartType.Large,
    titleColor: Color = LoadingPreferenceCategoryDefaults.titleColor(titleType),
    loadingTextColor: Color = LoadingPreferenceCategoryDefaults.loadingTextColor(),
    indicatorColor: Color = ProgressIndicatorDefaults.rotatingProgressIndicatorColor(),
    insideMargin: PaddingValues = LoadingPreferenceCategoryDefaults.insideMargin(marginStartType),
    endContent: (@Composable RowScope.() -> Unit)? = null,
) {
    // The trailing lambda below runs in the RowScope that PreferenceCategoryRow provides, which is
    // why Modifier.weight is available inside it.
    PreferenceCategoryRow(
        title = title,
        modifier = modifier,
        titleType = titleType,
        titleColor = titleColor,
        insideMargin = insideMargin,
    ) {
        // Loading takes priority, so endContent is ignored while loading is true, even when it is
        // provided.
        if (loading) {
            // weight(1f, fill = false) lets this group shrink to share width with the title
            // without stretching past its content. The minimum height keeps it as tall as the
            // widget height for titleType.
            Row(
                modifier = Modifier.weight(weight = 1f, fill = false)
                    .heightIn(min = PreferenceCategoryDefaults.widgetMinHeight(titleType)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null or empty loadingText both skip the label, leaving the indicator on its
                // own.
                if (!loadingText.isNullOrEmpty()) {
                    // The spinner has no weight, so the Row measures it first and it keeps its
                    // full size. The weighted text takes the remaining width, wraps to at most two
                    // lines and then ellipsizes.
                    Text(
                        text = loadingText,
                        modifier = Modifier.weight(weight = 1f, fill = false)
                            .padding(end = LoadingPreferenceCategoryDefaults.LoadingTextSpacing),
                        color = loadingTextColor,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = PreferenceCategoryDefaults.widgetTextStyle(titleType = titleType),
                    )
                }
                // The size is fixed at 16dp for every titleType. The ring works out to about
                // 14.86dp and the stroke to about 1.14dp.
                RotatingProgressIndicator(
                    paused = paused,
                    color = indicatorColor,
                    size = 16.dp,
                    ringSize = 16.dp * 0.9285714f,
                    strokeWidth = 16.dp * 0.071428575f,
                )
            }
        } else {
            // Slot mode：[endContent] 由调用方提供。
            endContent?.let { slot ->
                Row(
                    modifier = Modifier.weight(weight = 1f, fill = false),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // When endContent is null, no trailing Row is emitted at all.
                    slot()
                }
            }
        }
    }
}
