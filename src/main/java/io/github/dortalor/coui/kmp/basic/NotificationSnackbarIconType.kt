/*
 * Icon types a notification snackbar can use: square, vertical or horizontal.
 */
package io.github.dortalor.coui.kmp.basic

enum class NotificationSnackbarIconType {
    Square,
    Vertical,
    Horizontal,
}
