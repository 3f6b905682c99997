package io.github.dortalor.coui.kmp.basic

/**
 * 展示 Snackbar 后的结果类型。
 */
public enum class SnackbarResult {
    /** Snackbar 被关闭了，非用户点击操作触发。 */
    Dismissed,

    /** Snackbar 中显示的动作（如按钮）被触发或点击。 */
    ActionPerformed
}
