package io.github.dortalor.coui.kmp.layout

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.basic.ProgressIndicatorDefaults
import io.github.dortalor.coui.kmp.theme.COUITheme

/** Shared sizing and token defaults for COUI loading dialog surfaces. */
object LoadingDialogDefaults {
    /** COUI loading dialog card width. */
    val cardWidth: Dp = 152.dp

    /** COUI cancelable loading dialog card width. */
    val cancelableCardWidth: Dp = 180.dp

    /** Minimum height for loading dialog cards. */
    val cardMinHeight: Dp = 120.dp

    /** Corner radius shared with generic dialogs. */
    val cornerRadius: Dp = DialogDefaults.cornerRadius

    /** Spinner surface size used by loading dialog progress indicators. */
    val spinnerSize: Dp = 36.dp

    /** Inner spinner ring diameter used by loading dialog progress indicators. */
    val spinnerRingDiameter: Dp = 33.43f.dp

    /** Spinner stroke width used by loading dialog progress indicators. */
    val spinnerStrokeWidth: Dp = 2.57f.dp

    /** Loading-dialog body message color. */
    @Composable
    fun textColor(): Color = COUITheme.colorScheme.labelSecondary

    /** Loading-dialog spinner color. */
    @Composable
    fun spinnerColor(): Color = ProgressIndicatorDefaults.rotatingProgressIndicatorColor()
}
