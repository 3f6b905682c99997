package io.github.solvebex.bandspoof

/** The two model settings: the model the paired device reports and the model it is shown as. */
enum class ModelField(val title: String, val emptyLabel: String) {
    SOURCE("已配对设备型号", "未选择 · 系统识别到的设备型号"),
    TARGET("表盘所属机型", "未选择 · 要解锁表盘的机型"),
}
