package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * Dimensions and colours shared by the progress indicators. Loading views and infinite indicators
 * use identical values (18dp with 2.67dp stroke, 26dp with 3.33dp stroke). A rotating ring sits
 * inside its box with a margin, e.g. (26 - 24.14) / 2 = 0.93dp per side.
 */
object ProgressIndicatorDefaults {

    // --- Line Style Indicator Defaults ---

    /** The default height for line style progress indicators. */
    val DefaultLinearProgressIndicatorHeight = 4.dp

    /** The stroke width for a medium circular progress indicator. */
    val MediumCircularProgressIndicatorStrokeWidth = 3.dp

    /** The size for a medium circular progress indicator. */
    val MediumCircularProgressIndicatorSize = 30.dp

    /** The stroke width for a large circular progress indicator. */
    val LargeCircularProgressIndicatorStrokeWidth = 5.dp

    /** The size for a large circular progress indicator. */
    val LargeCircularProgressIndicatorSize = 40.dp


    // --- Loading View Defaults ---

    /** The stroke width for a default loading view. */
    val DefaultLoadingViewStrokeWidth = 2.67.dp

    /** The size for a default loading view. */
    val DefaultLoadingViewSize = 18.dp

    /** The stroke width for a large loading view. */
    val LargeLoadingViewStrokeWidth = 3.33.dp

    /** The size for a large loading view. */
    val LargeLoadingViewSize = 26.dp


    // --- Infinite Progress Indicator Defaults ---

    /** The stroke width for a default infinite progress indicator. */
    val DefaultInfiniteProgressIndicatorStrokeWidth = 2.67.dp

    /** The size for a default infinite progress indicator. */
    val DefaultInfiniteProgressIndicatorSize = 18.dp

    /** The stroke width for a large infinite progress indicator. */
    val LargeInfiniteProgressIndicatorStrokeWidth = 3.33.dp

    /** The size for a large infinite progress indicator. */
    val LargeInfiniteProgressIndicatorSize = 26.dp


    // --- Rotating Progress Indicator Defaults ---

    /** The default size for a rotating progress indicator. */
    val defaultRotatingProgressIndicatorSize = 26.dp

    /** The diameter of the spinner inside the default rotating progress indicator. */
    val defaultRotatingProgressIndicatorRingDiameter = 24.14.dp

    /** The stroke width of the spinner in the default rotating progress indicator. */
    val defaultRotatingProgressIndicatorStrokeWidth = 1.857.dp

    /** The size for a small rotating progress indicator. */
    val SmallRotatingProgressIndicatorSize = 16.dp

    /** The diameter of the spinner inside the small rotating progress indicator. */
    val SmallRotatingProgressIndicatorRingDiameter = 12.68.dp

    /** The stroke width of the spinner in the small rotating progress indicator. */
    val SmallRotatingProgressIndicatorStrokeWidth = 1.811.dp

    /** The maximum size for a rotating progress indicator. */
    val MaxRotatingProgressIndicatorSize = 40.dp


    // --- Colors ---

    /** Opacity of the rotating spinner over labelPrimary. */
    private const val RotatingSpinnerOpacity = 0.55f

    /** Opacity of the small rotating spinner over labelPrimary. */
    private const val SmallRotatingSpinnerOpacity = 0.45f

    @Composable
    fun rotatingProgressIndicatorColor(): Color {
        // copy(alpha) replaces the alpha of labelPrimary rather than scaling it, so the spinner's
        // opacity always equals RotatingSpinnerOpacity.
        return COUITheme.colorScheme.labelPrimary.copy(alpha = RotatingSpinnerOpacity)
    }

    /**
     * Same as rotatingProgressIndicatorColor, but the alpha comes from
     * SmallRotatingSpinnerOpacity.
     */
    @Composable
    fun smallRotatingProgressIndicatorColor(): Color {
        return COUITheme.colorScheme.labelPrimary.copy(alpha = SmallRotatingSpinnerOpacity)
    }

    /** Color set for progress indicators. */
    @Composable
    fun progressIndicatorColors(
        foregroundColor: Color = COUITheme.colorScheme.primary,
        disabledForegroundColor: Color = COUITheme.colorScheme.disabledProgress,
        backgroundColor: Color = COUITheme.colorScheme.divider,
        disabledBackgroundColor: Color = COUITheme.colorScheme.disabledProgressBackground
    ): ProgressIndicatorColors {
        // Keyed on every argument, so callers get the same instance across recompositions until a
        // colour changes, such as on a theme switch. A parameter left out of the keys would keep a
        // stale colour.
        return remember(
            foregroundColor,
            disabledForegroundColor,
            backgroundColor,
            disabledBackgroundColor
        ) {
            // These are positional and all of type Color, so the order must match the
            // constructor's. A swap would still compile.
            ProgressIndicatorColors(
                foregroundColor,
                disabledForegroundColor,
                backgroundColor,
                disabledBackgroundColor
            )
        }
    }

    /** Color set for loading views and infinite progress indicators. */
    @Composable
    fun loadingViewColors(
        foregroundColor: Color = COUITheme.colorScheme.primary,
        disabledForegroundColor: Color = COUITheme.colorScheme.disable,
        backgroundColor: Color = COUITheme.colorScheme.secondary
    ): ProgressIndicatorColors {
        return remember(foregroundColor, disabledForegroundColor, backgroundColor) {
            // Only three colours are passed. disabledBackgroundColor and the error, pause and
            // shadow colours keep the constructor defaults.
            ProgressIndicatorColors(
                foregroundColor,
                disabledForegroundColor,
                backgroundColor
            )
        }
    }

    /** Color set for circular progress indicators. */
    @Composable
    fun circularProgressIndicatorColors(
        foregroundColor: Color = COUITheme.colorScheme.labelTertiary,
        disabledForegroundColor: Color = COUITheme.colorScheme.disable,
        backgroundColor: Color = COUITheme.colorScheme.divider,
        errorColor: Color = COUITheme.colorScheme.labelTertiary,
        pauseIconColor: Color = COUITheme.colorScheme.labelTertiary,
        shadowColor: Color = COUITheme.colorScheme.sliderThumbShadow
    ): ProgressIndicatorColors {
        return remember(
            foregroundColor,
            disabledForegroundColor,
            backgroundColor,
            errorColor,
            pauseIconColor,
            shadowColor
        ) {
            // By default, errorColor and pauseIconColor are labelTertiary, the same as
            // foregroundColor. Overriding only foregroundColor leaves them unchanged.
            ProgressIndicatorColors(
                foregroundColor,
                disabledForegroundColor,
                backgroundColor,
                errorColor = errorColor,
                pauseIconColor = pauseIconColor,
                shadowColor = shadowColor
            )
        }
    }
}
