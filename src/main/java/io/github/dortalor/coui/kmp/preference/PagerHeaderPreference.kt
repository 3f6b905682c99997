/*
 * Renders a page-header block with an optional headline title above a small body-text summary. The
 * public PagerHeaderPreference wraps its plain summary string in an AnnotatedString, adds a fixed
 * top margin, and hands everything to the internal PagerDescription. PagerDescription lays both
 * texts out in a full-width, start-aligned column padded by insideMargin.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import io.github.dortalor.coui.kmp.basic.LinkText
import io.github.dortalor.coui.kmp.basic.LinkTextColors
import io.github.dortalor.coui.kmp.basic.LinkTextDefaults
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.theme.COUITheme

@Composable
@NonRestartableComposable
fun PagerHeaderPreference(
    summary: String,
    modifier: Modifier = Modifier,
    title: String? = null,
    titleColor: Color = PagerHeaderPreferenceDefaults.TitleColor,
    summaryColor: Color = PagerHeaderPreferenceDefaults.SummaryColor,
    insideMargin: PaddingValues = PagerHeaderPreferenceDefaults.InsideMargin,
) {
    // The top margin goes on the outer modifier, so it is added outside insideMargin. Passing null
    // linkColors makes PagerDescription use LinkTextDefaults.
    PagerDescription(
        title = title,
        summary = AnnotatedString(summary),
        modifier = modifier.padding(top = PagerHeaderPreferenceDefaults.MarginTop),
        titleColor = titleColor,
        summaryColor = summaryColor,
        insideMargin = insideMargin,
        linkColors = null,
    )
}

@Composable
internal fun PagerDescription(
    summary: AnnotatedString,
    title: String?,
    titleColor: Color,
    summaryColor: Color,
    linkColors: LinkTextColors?,
    insideMargin: PaddingValues,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(insideMargin),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only a null title is skipped. An empty string still emits a Text.
        title?.let {
            Text(
                text = it,
                color = titleColor,
                style = COUITheme.textStyles.headlineXS,
            )
        }
        // An empty summary is skipped. With a null title as well, the column draws nothing but its
        // padding.
        if (summary.isNotEmpty()) {
            LinkText(
                text = summary,
                color = summaryColor,
                linkColors = linkColors ?: LinkTextDefaults.linkTextColors(),
                style = COUITheme.textStyles.bodyXS,
            )
        }
    }
}
