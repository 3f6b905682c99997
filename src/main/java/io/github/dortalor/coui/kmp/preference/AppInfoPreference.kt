/*
 * Builds an app information header as a centered column holding an optional rounded icon, the app
 * name and a version line. When both a copy text and a copy callback are supplied, long-pressing
 * the version line shows a small popup above it. Clicking the popup runs the callback and hides
 * the popup. Dismissing it hides it without copying. Visibility lives in one remembered flag
 * inside AppInfoVersion, and the popup is placed by AboveAnchorPositionProvider using a pixel
 * margin derived from the defaults.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * A coui-styled app information header.
 *
 * It renders an optional icon, an app name, an optional copyable version text
 * and keeps the coui preference margins/padding internally.
 */
@Composable
fun AppInfoPreference(
    appName: String,
    appVersion: String,
    modifier: Modifier = Modifier,
    icon: @Composable (() -> Unit)? = null,
    iconCornerRadius: Dp = AppInfoPreferenceDefaults.IconCornerRadius,
    copyText: String? = null,
    onCopyClick: (() -> Unit)? = null,
    colors: AppInfoPreferenceColors = AppInfoPreferenceDefaults.appInfoPreferenceColors(),
) {
    // The caller's modifier comes first, then full width and the bottom margin, so the header
    // always spans its parent and ends with the same spacing.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = AppInfoPreferenceDefaults.BottomMargin),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon box is emitted only for a non-null icon. The content description reuses
        // appName, so accessibility services announce the name for the icon.
        icon?.let { appIcon ->
            Box(
                modifier = Modifier
                    .padding(top = AppInfoPreferenceDefaults.IconTopMargin)
                    .size(AppInfoPreferenceDefaults.IconSize)
                    .clip(RoundedCornerShape(iconCornerRadius))
                    .semantics {
                        contentDescription = appName
                    },
                contentAlignment = Alignment.Center,
            ) {
                appIcon()
            }
        }

        // Without an icon, the name takes the icon's top margin, so the first visible element
        // starts at the same distance from the top either way.
        Text(
            text = appName,
            modifier = Modifier.padding(
                top = if (icon != null) {
                    AppInfoPreferenceDefaults.NameTopMargin
                } else {
                    AppInfoPreferenceDefaults.IconTopMargin
                },
            ),
            color = colors.nameColor,
            textAlign = TextAlign.Center,
            style = COUITheme.textStyles.headlineM,
        )

        // The version line is always shown, and whether it can be copied is decided inside
        // AppInfoVersion.
        AppInfoVersion(
            appVersion = appVersion,
            copyText = copyText,
            onCopyClick = onCopyClick,
            colors = colors,
        )
    }
}

@Composable
private fun AppInfoVersion(
    appVersion: String,
    copyText: String?,
    onCopyClick: (() -> Unit)?,
    colors: AppInfoPreferenceColors,
) {
    // The popup starts hidden. Long press sets this flag, and both copy and dismiss clear it.
    var showPopup by remember { mutableStateOf(false) }
    // Copying needs both values. If only one is given, the version stays plain, non-interactive
    // text.
    val canCopy = copyText != null && onCopyClick != null
    val hapticFeedback = LocalHapticFeedback.current
    // The long-click lambda may be retained across recompositions, so it reads the haptic instance
    // through updated state instead of capturing a stale one.
    val currentHapticFeedback by rememberUpdatedState(hapticFeedback)

    // The popup is composed inside this box, so the version text's box is the anchor the position
    // provider places it above.
    Box(
        modifier = Modifier.padding(top = AppInfoPreferenceDefaults.VersionTopMargin),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = appVersion,
            modifier = Modifier.then(
                if (canCopy) {
                    // Long press opens the copy popup; a plain click does nothing.
                    Modifier.combinedClickable(
                        interactionSource = null,
                        indication = null,
                        onLongClick = {
                            currentHapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                            showPopup = true
                        },
                        onClick = {},
                    )
                } else {
                    // An unchanged Modifier leaves the text with no click handling or semantics
                    // role.
                    Modifier
                },
            ),
            color = colors.versionColor,
            style = COUITheme.textStyles.bodyXS,
        )

        // The nullable values are tested here again rather than canCopy, so smart casts can hand
        // non-null copyText and onCopyClick to the popup.
        if (showPopup && copyText != null && onCopyClick != null) {
            AppInfoCopyPopup(
                copyText = copyText,
                colors = colors,
                onCopy = {
                    onCopyClick()
                    showPopup = false
                },
                onDismissRequest = {
                    showPopup = false
                },
            )
        }
    }
}

@Composable
private fun AppInfoCopyPopup(
    copyText: String,
    colors: AppInfoPreferenceColors,
    onCopy: () -> Unit,
    onDismissRequest: () -> Unit,
) {
    // The density turns the dp difference into whole pixels. For example, an 8.dp margin minus a
    // 2.dp elevation at density 3 gives 6.dp, which is 18 px.
    val density = LocalDensity.current
    // Gap above the anchor: the bottom margin minus the shadow elevation.
    val marginPx = with(density) {
        (AppInfoPreferenceDefaults.CopyPopupMarginBottom -
            AppInfoPreferenceDefaults.CopyPopupShadowElevation).roundToPx()
    }
    // The provider is rebuilt only when the pixel margin changes, such as after a density change.
    val positionProvider = remember(marginPx) { AboveAnchorPositionProvider(marginPx) }

    // A focusable popup receives back presses and outside touches, which arrive through
    // onDismissRequest and close it.
    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = onDismissRequest,
        properties = PopupProperties(focusable = true),
    ) {
        val shape = RoundedCornerShape(AppInfoPreferenceDefaults.CopyPopupCornerRadius)
        // Modifier order matters here. The outer padding equal to the elevation leaves room inside
        // the popup window for the shadow, which is why marginPx subtracts that elevation. Clip
        // comes after the shadow so the background and click ripple follow the rounded shape.
        // Minimum size and horizontal padding apply inside the clickable area, so the whole pill
        // is the button.
        Box(
            modifier = Modifier
                .padding(AppInfoPreferenceDefaults.CopyPopupShadowElevation)
                .shadow(
                    elevation = AppInfoPreferenceDefaults.CopyPopupShadowElevation,
                    shape = shape,
                )
                .clip(shape)
                .background(colors.copyPopupColor)
                .clickable(
                    role = Role.Button,
                    onClick = onCopy,
                )
                .defaultMinSize(
                    minWidth = AppInfoPreferenceDefaults.CopyPopupMinWidth,
                    minHeight = AppInfoPreferenceDefaults.CopyPopupMinHeight,
                )
                .padding(
                    horizontal = AppInfoPreferenceDefaults.CopyPopupHorizontalPadding,
                    vertical = 0.dp,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // A single line keeps the popup's height fixed at its minimum, whatever the copy
            // text's length.
            Text(
                text = copyText,
                color = colors.copyPopupContentColor,
                style = COUITheme.textStyles.bodyM,
                maxLines = 1,
            )
        }
    }
}
