package io.github.solvebex.bandspoof

/** The outcome of a save or disable, as the action bar shows it; [error] marks a failure. */
enum class SaveFeedback(val text: String, val error: Boolean) {
    SAVED("已保存到框架配置。强制停止并重开小米运动健康后生效。", false),
    FAILED("写入框架配置失败，设置未保存。", true),
    DISABLED("已停用并保存。强制停止并重开小米运动健康后恢复原流程。", false),
}
