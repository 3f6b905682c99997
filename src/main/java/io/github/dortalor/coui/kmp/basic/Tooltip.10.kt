package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.graphics.vector.toPath
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

@Composable
private fun ColumnScope.TooltipTitleAndBody(
    title: String?,
    text: String,
    colors: TooltipColors,
) {
    if (title != null) {
        Text(
            text = title,
            color = colors.titleColor,
            style = COUITheme.textStyles.headlineXS,
        )
    }

    Text(
        text = text,
        color = colors.contentColor,
        style = COUITheme.textStyles.bodyS,
    )
}

@Composable
private fun ColumnScope.TooltipDismissButton(
    text: String?,
    color: Color,
    startMargin: Dp,
    onClick: () -> Unit,
) {
    if (text != null) {
        // The first padding sits outside the clip and click area, so the margin is neither
        // tappable nor rippled. The second padding follows clickable, so it enlarges the tappable
        // circle. Swapping their order changes the hit area.
        Text(
            text = text,
            modifier =
                Modifier
                    .align(Alignment.End)
                    .padding(start = startMargin, top = 2.dp, end = 4.dp, bottom = 10.dp)
                    .clip(CircleShape)
                    .clickable(
                        role = Role.Button,
                        onClick = onClick,
                    )
                    .padding(TooltipDefaults.dismissButtonPadding),
            color = color,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = COUITheme.textStyles.buttonM,
        )
    } else {
        // Without a dismiss button, this spacer keeps the bottom margin below the body text.
        Spacer(modifier = Modifier.height(TooltipDefaults.contentMargin))
    }
}

@Composable
private fun TooltipCloseIcon(
    color: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val originalViewConfiguration = LocalViewConfiguration.current
    val closeDescription = tooltipCloseDescription(Locale.current)
    // Enlarges the minimum touch target of the small close icon.
    val expandedTouchTargetViewConfiguration =
        remember(originalViewConfiguration) {
            ExpandedTouchTargetConfiguration(
                originalViewConfiguration,
                TooltipDefaults.closeIconTouchTarget,
            )
        }

    // Only the Canvas sees the enlarged touch target. Other content keeps the outer configuration.
    CompositionLocalProvider(LocalViewConfiguration provides expandedTouchTargetViewConfiguration) {
        Canvas(
            modifier =
                modifier
                    .size(TooltipDefaults.closeIconSize)
                    .semantics { contentDescription = closeDescription }
                    .clickable(
                        interactionSource = null,
                        indication = null,
                        role = Role.Button,
                        onClick = onClick,
                    ),
        ) {
            // The cross path is laid out on an 18x18 grid.
            val scale = size.width / 18f
            // The default radius fills the canvas, giving a translucent disc behind the opaque
            // cross.
            drawCircle(color = color, alpha = 0.3f)
            val iconPath =
                addPathNodes(
                    "M9,7.87 L6.6,5.46a0.81,0.81 0,0 0,-1.14 0h0a0.81,0.81 0,0 0,0 1.14L7.87,9 5.46,11.4a0.81,0.81 0,0 0,0 1.14h0a0.81,0.81 0,0 0,1.14 0L9,10.13l2.4,2.41a0.81,0.81 0,0 0,1.14 0h0a0.81,0.81 0,0 0,0 -1.14L10.13,9l2.41,-2.4a0.81,0.81 0,0 0,0 -1.14h0a0.81,0.81 0,0 0,-1.14 0Z",
                ).toPath()
            // Matrix() starts as identity. Indices 0 and 5 are the x and y scale. For example, a
            // 36px canvas gives scale 2, so grid point (9,9) maps to the centre (18,18).
            val scaleMatrix =
                Matrix().apply {
                    values[0] = scale
                    values[5] = scale
                }
            iconPath.transform(scaleMatrix)
            drawPath(path = iconPath, color = color)
        }
    }
}
