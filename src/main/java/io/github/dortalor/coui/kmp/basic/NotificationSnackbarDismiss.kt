/*
 * Dismisses whichever snackbar data the state holds when called.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.State

private suspend fun dismissNotificationSnackbar(currentData: State<SnackbarData>) {
    currentData.value.dismiss()
}
