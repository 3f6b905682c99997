package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dortalor.coui.kmp.effect.ContentButtonMaterialType
import io.github.dortalor.coui.kmp.effect.LocalMaterialBackdrop
import io.github.dortalor.coui.kmp.shader.isRuntimeShaderSupported
import io.github.dortalor.coui.kmp.theme.COUITheme

// ── 材质折射（RuntimeShader） ──────────────────────────

private val FabLabelInsideMargin: PaddingValues = PaddingValues(horizontal = 14.dp, vertical = 6.dp)

private val FabLabelTextSize: TextUnit = 15.sp

private val FabLabelMaxWidth: Dp = 160.dp

@Composable
private fun ExpandableFabLabel(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean,
    fill: Color,
    textColor: Color,
    shadowColor: Color,
    material: Boolean,
    modifier: Modifier = Modifier
) {
    val isDark = COUITheme.colorScheme.isDark()
    // Remembered so the support check runs once, not on every recomposition.
    val shadersSupported = remember { isRuntimeShaderSupported() }
    // Without runtime shaders there is no backdrop and no stroke, even if material is requested.
    // Only the plain fill is drawn.
    val materialActive = material && shadersSupported
    // 材质可用且存在 backdrop 提供者时，按 Primary 材质规格生成 backdrop 修饰符。
    val backdropProvider = LocalMaterialBackdrop.current
    val backdropSpec = if (materialActive && backdropProvider != null)
        ContentButtonMaterialType.Primary.backdropSpec(isDark, enabled, fill) else null
    val backdropModifier = if (backdropProvider != null && backdropSpec != null)
        // The spec depends on isDark, enabled and fill, so the backdrop modifier is rebuilt when
        // any of them changes.
        remember(backdropProvider, backdropSpec) {
            backdropProvider.materialBackdrop(backdropSpec, CircleShape)
        } else null

    // 阴影参数取 FloatingActionButtonDefaults 同款（elevation/penumbra/光源）；
    // 纵向偏移按标签在窗口内的中心 Y 计算，尚未布局时按 0 处理。
    val centerYInWindow = remember { mutableFloatStateOf(Float.NaN) }
    // The shadow comes before the clip so CircleShape does not cut it off. Padding is applied
    // last, so it sits inside both the fill and the clickable area.
    Box(
        modifier = modifier
            .onGloballyPositioned { coordinates ->
                centerYInWindow.floatValue =
                    coordinates.positionInWindow().y + coordinates.size.height / 2f
            }
            .dropShadow(CircleShape) {
                val elevationPx = FloatingActionButtonDefaults.shadowElevation.toPx()
                // The position is read inside the shadow block, so the Y offset follows each
                // layout change. Before the first layout it is computed for a label at the top of
                // the window.
                val cy = centerYInWindow.floatValue.let { if (it.isNaN()) 0f else it }
                radius = FloatingActionButtonDefaults.shadowPenumbra(
                    FloatingActionButtonDefaults.shadowElevation
                ).toPx()
                offset = Offset(
                    0f,
                    fabSpotShadowOffsetY(
                        cy,
                        elevationPx,
                        FloatingActionButtonDefaults.shadowLightY.toPx(),
                        FloatingActionButtonDefaults.shadowLightZ.toPx()
                    )
                )
                // copy replaces shadowColor's own alpha with shadowAlpha instead of multiplying
                // it.
                color = shadowColor.copy(alpha = FloatingActionButtonDefaults.shadowAlpha)
            }
            .then(backdropModifier ?: Modifier)
            .clip(CircleShape)
            // backdrop 就绪时底色透明，否则用纯色 fill；材质启用时再叠加描边
            .background(if (backdropModifier != null) Color.Transparent else fill)
            .then(if (materialActive) Modifier.fabLabelMaterialStroke(isDark) else Modifier)
            .clickable(
                interactionSource = null,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            )
            .padding(FabLabelInsideMargin),
        contentAlignment = Alignment.Center
    ) {
        // Text is capped at 160dp, so the label is at most 188dp wide with its padding. Longer
        // text wraps to two lines, then ends in an ellipsis.
        Text(
            text = text,
            modifier = Modifier.widthIn(max = FabLabelMaxWidth),
            color = textColor,
            fontSize = FabLabelTextSize,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
