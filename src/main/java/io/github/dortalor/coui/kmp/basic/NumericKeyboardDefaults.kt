/*
 * Supplies the numeric keyboard's default sizes, the delete glyph, factories for the two side keys
 * and two color palettes. colors takes its defaults from the theme's dark flag, while
 * lockScreenColors uses fixed white-on-transparent values. Both cache the resulting
 * NumericKeyboardColors with remember, keyed on every argument. The delete icon is built lazily
 * once and reused by each deleteKey call.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

object NumericKeyboardDefaults {
    /**
     * Fixed Dp constants, not scaled by any argument or theme.
     */
    val Width: Dp = 248.dp
    val Height: Dp = 326.dp
    val KeySize: Dp = 68.dp
    val NumberTextSize: Dp = 32.dp
    val NumberOffsetY: Dp = 1.dp
    val SideTextSize: Dp = 16.dp
    val AdditionalPressableArea: Dp = 32.dp
    val LightShaderRadius: Dp = 124.dp
    val EnterTranslateY: Dp = 258.dp

    /**
     * lazy builds the vector on first access and returns that same instance afterwards, so
     * repeated deleteKey calls share one ImageVector.
     */
    val DeleteIcon: ImageVector by lazy {
        ImageVector.Builder(
            name = "NumericKeyboardDelete",
            defaultWidth = 25.dp,
            defaultHeight = 14.dp,
            viewportWidth = 25f,
            viewportHeight = 14f,
        ).apply {
            // With EvenOdd, the second subpath lies inside the first outline and is drawn as a
            // transparent hole rather than filled over.
            addPath(
                pathData = addPathNodes(
                    "M6.777,0C6.196,0 5.644,0.253 5.265,0.692L0.324,6.413C-0.124,6.931 -0.105,7.704 0.366,8.201L5.271,13.364C5.649,13.761 6.172,13.986 6.72,13.986H22.512C23.616,13.986 24.51,13.092 24.51,11.988V1.998C24.51,0.895 23.616,0 22.512,0H6.777ZM12.149,3.996L11.207,4.938L13.245,6.976L11.28,8.941L12.222,9.883L14.187,7.918L16.152,9.883L17.094,8.941L15.129,6.976L17.167,4.938L16.225,3.996L14.187,6.034L12.149,3.996Z"
                ),
                fill = SolidColor(Color.Black),
                pathFillType = PathFillType.EvenOdd,
            )
        }.build()
    }

    /**
     * Icon-only side key with the press effect turned on; contentDescription carries the
     * accessible label because the key has no text.
     */
    fun deleteKey(contentDescription: String = "Delete"): NumericKeyboardSideKey =
        NumericKeyboardSideKey(
            icon = DeleteIcon,
            contentDescription = contentDescription,
            isPressedEffect = true,
        )

    /**
     * Text-only side key; every other NumericKeyboardSideKey property keeps its default.
     */
    fun finishKey(text: String = "Done"): NumericKeyboardSideKey =
        NumericKeyboardSideKey(
            text = text,
        )

    /**
     * Defaults are evaluated during composition and follow the theme's dark flag. remember, keyed
     * on all six values, returns the same instance until one of them changes. For example,
     * switching to dark turns numberColor from Black to White and circleMaxAlpha from 0.06 to
     * 0.12, so a new object is built.
     */
    @Composable
    fun colors(
        numberColor: Color = if (isDark()) Color.White else Color.Black,
        numberBackgroundColor: Color = if (isDark()) Color(0x8C3D3D3D) else COUITheme.colorScheme.cardBackground,
        sideBackgroundColor: Color = Color.Transparent,
        pressedColor: Color = if (isDark()) Color.White else Color.Black,
        circleMaxAlpha: Float = if (isDark()) 0.12f else 0.06f,
        wordTextColor: Color = Color(0xFF2AD181),
    ): NumericKeyboardColors = remember(
        numberColor,
        numberBackgroundColor,
        sideBackgroundColor,
        pressedColor,
        circleMaxAlpha,
        wordTextColor,
    ) {
        NumericKeyboardColors(
            numberColor = numberColor,
            numberBackgroundColor = numberBackgroundColor,
            sideBackgroundColor = sideBackgroundColor,
            pressedColor = pressedColor,
            circleMaxAlpha = circleMaxAlpha,
            wordTextColor = wordTextColor,
        )
    }

    /**
     * Theme-independent palette of white content on transparent backgrounds with 0.12 circle
     * alpha, cached by remember the same way as colors.
     */
    @Composable
    fun lockScreenColors(
        numberColor: Color = Color.White,
        numberBackgroundColor: Color = Color.Transparent,
        sideBackgroundColor: Color = Color.Transparent,
        pressedColor: Color = Color.White,
        circleMaxAlpha: Float = 0.12f,
        wordTextColor: Color = Color.White,
    ): NumericKeyboardColors = remember(
        numberColor,
        numberBackgroundColor,
        sideBackgroundColor,
        pressedColor,
        circleMaxAlpha,
        wordTextColor,
    ) {
        NumericKeyboardColors(
            numberColor = numberColor,
            numberBackgroundColor = numberBackgroundColor,
            sideBackgroundColor = sideBackgroundColor,
            pressedColor = pressedColor,
            circleMaxAlpha = circleMaxAlpha,
            wordTextColor = wordTextColor,
        )
    }

    /**
     * Composable so it can be called from the default arguments of the composable palette
     * functions; it reads the dark flag from COUITheme's current color scheme.
     */
    @Composable
    private fun isDark(): Boolean = COUITheme.colorScheme.isDark()
}
