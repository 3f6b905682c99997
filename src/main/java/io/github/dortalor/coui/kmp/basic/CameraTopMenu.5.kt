package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

@Composable
private fun TopMenuTitle(
    text: String,
    textAlign: TextAlign,
    colors: CameraTopMenuColors,
    modifier: Modifier = Modifier
) {
    val style = rememberTopMenuTextStyle(FontWeight.Medium, textAlign)
    Text(
        text = text,
        modifier = modifier,
        color = colors.titleColor,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = style,
    )
}

@Composable
private fun TopMenuOption(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    colors: CameraTopMenuColors,
    modifier: Modifier = Modifier
) {
    val color = animateColorAsState(
        if (selected) colors.selectedOptionColor else colors.optionColor,
        animationSpec = tween(durationMillis = 300, easing = TopMenuStandardEasing),
    )
    // Weight switches at once, while the colour fades over 300 ms.
    val style = rememberTopMenuTextStyle(
        if (selected) FontWeight.SemiBold else FontWeight.Medium,
        TextAlign.Center,
    )
    // Remembered so interaction state survives recomposition. With indication set to null, presses
    // show no visual feedback.
    val source = remember { MutableInteractionSource() }
    Box(
        modifier = modifier.selectable(
            selected = selected,
            interactionSource = source,
            indication = null,
            role = Role.RadioButton,
            onClick = onClick,
        ),
        contentAlignment = Alignment.Center,
    ) {
        // The lambda reads the animated colour inside Text, so this function is not recomposed on
        // every animation frame.
        Text(
            text = text,
            color = { color.value },
            modifier = Modifier.padding(horizontal = CameraTopMenuDefaults.OptionPaddingHorizontal),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = style,
        )
    }
}

/** 菜单文字样式：字号除以系统字体缩放，使其不随系统字体大小变化。 */
@Composable
private fun rememberTopMenuTextStyle(
    weight: FontWeight,
    textAlign: TextAlign
): TextStyle {
    val density = LocalDensity.current
    // Keyed on density so a change in system font scale rebuilds the style. Dividing by fontScale
    // cancels that scale: a size of 13 at fontScale 1.3 becomes 10sp, which draws like 13sp at
    // scale 1.
    return remember(density, weight, textAlign) {
        TextStyle(
            fontSize = (CameraTopMenuDefaults.TextSize.value / density.fontScale).sp,
            fontWeight = weight,
            textAlign = textAlign,
        )
    }
}

/** 按 key 查找所在的组序号、组内序号与对应项。 */
private fun locateTopMenuItem(key: String?, groups: List<List<CameraTopMenuItem>>): TopMenuLocation? {
    // A null key means nothing is selected.
    if (key == null) return null
    groups.forEachIndexed { groupIndex, items ->
        val itemIndex = items.indexOfFirst { it.key == key }
        if (itemIndex >= 0) {
            // The first match in group order wins, so a key repeated in a later group is never
            // returned.
            return TopMenuLocation(groupIndex, itemIndex, items[itemIndex])
        }
    }
    return null
}

internal val TopMenuStandardEasing = CubicBezierEasing(0.33f, 0.0f, 0.67f, 1.0f)
/**
 * Single uses a fixed 380 ms tween, otherwise a spring whose duration follows from its damping and
 * stiffness.
 */
internal fun topMenuMorphSpec(single: Boolean): AnimationSpec<Float> =
    if (single) {
        tween(durationMillis = 380, easing = TopMenuExpandEasing)
    } else {
        spring(
            dampingRatio = 0.8f,
            stiffness = 157.91367f,
            visibilityThreshold = 0.00025f,
        )
    }
