package io.github.dortalor.coui.kmp.basic

/**
 * 代表当前展示的 Snackbar 数据（视觉表现与交互接口）。
 */
public interface SnackbarData {
    /**
     * 正在显示的 Snackbar 视觉表现参数实体。
     */
    public val visuals: SnackbarVisuals

    /**
     * 以编程方式触发当前 Snackbar 的交互操作（单击操作区按钮）。
     */
    public suspend fun performAction()

    /**
     * 以编程方式关闭（忽略）当前 Snackbar。
     */
    public suspend fun dismiss()
}
