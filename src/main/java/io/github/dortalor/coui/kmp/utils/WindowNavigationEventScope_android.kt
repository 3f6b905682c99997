package io.github.dortalor.coui.kmp.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView
import androidx.navigationevent.findViewTreeNavigationEventDispatcherOwner
import androidx.navigationevent.compose.LocalNavigationEventDispatcherOwner

@Composable
internal actual fun WindowNavigationEventScope(content: @Composable () -> Unit) {
    val view = LocalView.current
    // Keyed on the view, so the view-tree search for a navigation event dispatcher owner runs
    // again only when the hosting view changes.
    val dispatcherOwner = remember(view) {
        view.findViewTreeNavigationEventDispatcherOwner()
    }

    if (dispatcherOwner != null) {
        CompositionLocalProvider(
            LocalNavigationEventDispatcherOwner provides dispatcherOwner,
            content = content
        )
    } else {
        // When the view tree has no owner, content keeps whatever dispatcher owner the enclosing
        // composition already provides.
        content()
    }
}
