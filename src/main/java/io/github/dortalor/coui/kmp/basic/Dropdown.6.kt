package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.squircle.drawSquircleRect
import io.github.dortalor.coui.kmp.squircle.isSquircleEnabled
import io.github.dortalor.coui.kmp.theme.COUITheme
import kotlin.math.min

@Composable
private fun DropdownHorizontalCell(
    item: DropdownItem,
    hasText: Boolean,
    enabled: Boolean,
    dropdownColors: DropdownColors,
    sharedMask: Boolean,
    forceTwoLines: Boolean,
    onLabelWrapped: () -> Unit,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val press = remember { Animatable(0f) }
    // Each change of pressed cancels the running animation, and the next one starts from the
    // current value.
    LaunchedEffect(pressed) {
        if (pressed) {
            press.animateTo(1f, spring(dampingRatio = 1f, stiffness = 438.65f))
        } else {
            // A short press is first carried up to 0.7 before fading out.
            val previous = press.value
            // Below 0.001 counts as never pressed, so it just fades. Above 0.7 it fades straight
            // from where it is. For example, a release at 0.3 goes 0.3 → 0.7 → 0.
            if (previous in 0.001f..0.7f) {
                press.animateTo(0.7f, spring(dampingRatio = 1f, stiffness = 438.65f))
            }
            press.animateTo(0f, spring(dampingRatio = 1f, stiffness = 438.65f))
        }
    }

    val maskColor = COUITheme.colorScheme.hover
    val squircleEnabled = isSquircleEnabled()
    val contentColor = if (enabled) {
        dropdownColors.contentColor
    } else {
        dropdownColors.disabledContentColor
    }
    // press.value is read inside the draw lambda, so each animation frame redraws only the mask
    // and does not recompose.
    val drawMask = remember(press, hasText, maskColor, squircleEnabled) {
        { drawScope: DrawScope ->
            val progress = press.value
            if (progress > 0f) {
                val radiusPx = drawScope.toPx(
                    if (hasText) DropdownDefaults.horizontalTextMaskRadius else DropdownDefaults.horizontalIconMaskRadius,
                )
                val maskHeight = if (hasText) {
                    drawScope.size.height
                } else {
                    // An icon-only mask is capped at the icon cell size, so a cell stretched
                    // taller keeps a compact mask.
                    min(drawScope.size.height, drawScope.toPx(DropdownDefaults.horizontalIconCellSize))
                }
                drawScope.drawSquircleRect(
                    color = maskColor,
                    radius = radiusPx,
                    size = Size(drawScope.size.width, maskHeight),
                    cornerSmoothing = 3f,
                    drawProgress = progress,
                    enabled = squircleEnabled,
                )
            }
        }
    }
    // With a shared mask this cell gets no clickable, so its interaction source never reports a
    // press and its own mask stays hidden. The click is exposed only through merged button
    // semantics.
    val interactionModifier = if (sharedMask) {
        val sharedClick = onClick
        // Keyed on enabled and the click, so the semantics block is rebuilt only when one of them
        // changes. Returning true marks the action as handled.
        val sharedMaskSemantics = remember<SemanticsPropertyReceiver.() -> Unit>(enabled, sharedClick) {
            {
                role = Role.Button
                if (enabled) {
                    onClick(label = null) {
                        sharedClick()
                        true
                    }
                } else {
                    disabled()
                }
            }
        }
        Modifier
            .semantics(mergeDescendants = true, properties = sharedMaskSemantics)
    } else {
        // Indication is off because the press feedback is the squircle mask drawn behind.
        Modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
    }

    Column(
        modifier = Modifier
            .heightIn(
                min = if (hasText) {
                    DropdownDefaults.horizontalTextMinHeight
                } else {
                    DropdownDefaults.horizontalIconCellSize
                },
            )
            .drawBehind(drawMask)
            .then(interactionModifier)
            .padding(if (hasText) DropdownDefaults.horizontalTextPadding else 0.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        item.icon?.let { icon ->
            icon(
                Modifier.size(if (hasText) DropdownDefaults.iconMinSize else DropdownDefaults.horizontalIconSize),
            )
        }

        if (hasText) {
            // The callback fires only when the label actually wraps. forceTwoLines reserves two
            // lines even for a one-line label.
            val onTextLayout = remember(onLabelWrapped) {
                { result: TextLayoutResult ->
                    if (result.lineCount > 1) {
                        onLabelWrapped()
                    }
                }
            }
            Text(
                text = item.text,
                color = contentColor,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                minLines = if (forceTwoLines) 2 else 1,
                onTextLayout = onTextLayout,
                style = COUITheme.textStyles.bodyXS,
                modifier = Modifier.padding(top = DropdownDefaults.horizontalIconTitleGap),
            )
        }
    }
}
