package io.github.solvebex.bandspoof

/** What keeps the settings from being saved, with the message the action bar shows. */
enum class SettingsIssue(val message: String) {
    SOURCE_MISSING("启用前请先选择已配对设备的型号。"),
    TARGET_MISSING("启用前请先选择表盘所属机型。"),
    SOURCE_INVALID("已配对设备的型号代码无效，请重新选择。"),
    TARGET_INVALID("表盘所属机型的代码无效，请重新选择。"),
}
