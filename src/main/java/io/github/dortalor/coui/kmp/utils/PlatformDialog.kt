package io.github.dortalor.coui.kmp.utils

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider

/**
 * Properties of the platform Dialog window that hosts a window dialog or popup: the window spans
 * the whole screen and receives the system insets, because the hosted layout draws its own dim,
 * animation and inset padding.
 */
internal fun platformDialogProperties(): DialogProperties = DialogProperties(
    usePlatformDefaultWidth = false,
    decorFitsSystemWindows = false,
)

/**
 * Called inside the platform Dialog content. Clears the window's own dim, enter and exit
 * animations and background, and stretches it over the whole screen, so only the hosted layout's
 * dim and animations are seen.
 */
@Composable
internal fun RemovePlatformDialogDefaultEffects() {
    val view = LocalView.current
    SideEffect {
        val window = view.dialogWindowProvider()?.window ?: return@SideEffect
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.setDimAmount(0f)
        window.setWindowAnimations(0)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}

// The dialog window's provider is the Compose view's nearest DialogWindowProvider ancestor.
private fun View.dialogWindowProvider(): DialogWindowProvider? {
    var current: Any? = this
    while (current != null) {
        if (current is DialogWindowProvider) return current
        current = (current as? View)?.parent
    }
    return null
}
