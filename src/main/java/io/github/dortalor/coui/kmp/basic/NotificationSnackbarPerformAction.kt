/*
 * Triggers the action of the snackbar data the state currently holds.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.State

private suspend fun performNotificationAction(currentData: State<SnackbarData>) {
    currentData.value.performAction()
}
