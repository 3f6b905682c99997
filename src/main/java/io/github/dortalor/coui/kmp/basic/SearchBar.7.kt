package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import io.github.dortalor.coui.kmp.effect.COUIMaterialEffect
import io.github.dortalor.coui.kmp.effect.LocalCOUIMaterialEffectEnabled
import io.github.dortalor.coui.kmp.squircle.SquircleShape
import io.github.dortalor.coui.kmp.squircle.isSquircleEnabled
import io.github.dortalor.coui.kmp.theme.COUIFontScale
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner

/**
 * Null outside a provider; the label then gets no alpha layer.
 */
private val LocalSearchBarActionTextAlpha = compositionLocalOf<(() -> Float)?> { null }

private val LocalSearchBarActionInCapsule = compositionLocalOf { false }

/**
 * Null counts as not animating, so touch is not blocked for that reason.
 */
private val LocalSearchBarStateAnimating = compositionLocalOf<(() -> Boolean)?> { null }

// Cancel button of the search bar. It reads the search bar's composition locals and colours,
// picks the capsule or squircle shape, and draws the label inside a clickable box.
@Composable
fun CancelButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    text: String = "Cancel",
    enabled: Boolean = true,
    material: Boolean = LocalCOUIMaterialEffectEnabled.current,
    colors: SearchBarColors = SearchBarDefaults.searchBarColors()
) {
    // The click lambda calls the latest onClick through this state, so a new onClick takes effect
    // without rebuilding the clickable.
    val currentOnClick by rememberUpdatedState(onClick)
    val interactionSource = remember { MutableInteractionSource() }
    val contentAlphaProvider = LocalSearchBarActionTextAlpha.current
    val iconExpand = LocalSearchBarIconExpand.current
    val stateAnimatingProvider = LocalSearchBarStateAnimating.current
    val inCapsule = LocalSearchBarActionInCapsule.current
    val contentColor = if (enabled) colors.cancelTextColor else colors.disabledCancelTextColor
    val isSquircle = isSquircleEnabled()
    val shape = if (isSquircle) {
        // Remembered so recompositions reuse one shape instance.
        remember { SquircleShape(COUIRoundCorner.full, COUIRoundCorner.capsuleWeight) }
    } else {
        CircleShape
    }
    // The material panel supplies its own press feedback outside the capsule
    val indication = if (material && !inCapsule) null else LocalIndication.current

    // Height is applied before clickable and padding after it, so the touch area covers the full
    // height and includes the padding.
    Box(
        modifier = modifier
            .widthIn(max = SearchBarDefaults.CancelMaxWidth)
            .then(
                if (inCapsule) {
                    // Inside the capsule no background or fixed height is applied here.
                    Modifier
                } else if (material) {
                    // The panel gets the same interactionSource as clickable, so presses handled
                    // by clickable reach the panel's own feedback.
                    with(COUIMaterialEffect) {
                        Modifier.materialPanel(
                            interactionSource,
                            COUIRoundCorner.full,
                            enabled = enabled,
                            blockLongPress = remember(enabled, iconExpand) {
                                {
                                    // A missing expand state or interactive provider counts as
                                    // interactive, so long press is then blocked only when the
                                    // button is disabled.
                                    val interactive = iconExpand?.interactive?.invoke() != false
                                    !enabled || !interactive
                                }
                            },
                            blockTouch = remember(iconExpand, stateAnimatingProvider) {
                                {
                                    // Touch is blocked only when touchMotionEnabled explicitly
                                    // returns false or the state is animating; null providers
                                    // never block.
                                    val touchBlocked = iconExpand?.touchMotionEnabled?.invoke() == false
                                    val animating = stateAnimatingProvider?.invoke() == true
                                    touchBlocked || animating
                                }
                            }
                        )
                    }
                } else {
                    Modifier.background(colors.backgroundColor, shape)
                }
            )
            .then(if (!inCapsule) Modifier.height(SearchBarDefaults.CancelHeight) else Modifier)
            .clickable(
                interactionSource = interactionSource,
                indication = indication,
                enabled = enabled,
                role = Role.Button,
                onClick = { currentOnClick() }
            )
            .then(
                if (inCapsule) Modifier.padding(SearchBarDefaults.nonInstantCancelPadding)
                else Modifier.padding(horizontal = SearchBarDefaults.CancelPaddingHorizontal)
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            modifier = Modifier.then(
                if (contentAlphaProvider != null) {
                    // Alpha is read in the draw layer so changes skip recomposition
                    Modifier.graphicsLayer { alpha = contentAlphaProvider() }
                } else Modifier
            ),
            color = contentColor,
            fontSize = COUIFontScale.cappedFontSize(SearchBarDefaults.CancelFontSize, 2),
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )
    }
}
