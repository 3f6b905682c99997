package io.github.dortalor.coui.kmp.utils

import androidx.compose.runtime.Composable

/** Provides the hosting window's navigation event dispatcher to [content]. */
@Composable
internal expect fun WindowNavigationEventScope(content: @Composable () -> Unit)
