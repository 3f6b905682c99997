/*
 * Static settings-page text blocks, written as private composables. The three ColumnScope
 * extensions each show a heading in the bodyM style, then SupportText notes, with some parts set
 * apart by padded HorizontalDividers. They rely on their ColumnScope receiver, so they can only be
 * called inside a Column. WatchBadgeContent just passes through to WatchBadge. None of them reads
 * or holds state, and all their strings are fixed.
 */
package io.github.solvebex.bandspoof

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.HorizontalDivider
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * 按能力检测兼容性说明。
 */
@Composable
private fun ColumnScope.SensorCompatibilityBody() {
    Text("按能力检测兼容性", style = COUITheme.textStyles.bodyM)
    SupportText("新版本号不会单独停用模块；各入口须通过签名或完整脚本指纹核验，安装保护完整就绪后才启用伪装。不保证任意未来版本兼容。诊断不记录链接、账号、型号值、签名或正文。请勿清除健康数据或解除安装阻断。", modifier = Modifier.padding(top = 7.dp))
}

/**
 * 手表标记插槽。
 */
@Composable
private fun WatchBadgeContent() {
    WatchBadge()
}

/**
 * 仅下载说明。
 */
@Composable
private fun ColumnScope.DownloadOnlyBody() {
    Text("仅下载资源，不写入手环", style = COUITheme.textStyles.bodyM)
    SupportText("相同机型：不改目录，只保留安装阻断与资源保存。不同机型：目录和详情使用目标机型，同时保持仅下载保护。下载与试用仍由原应用核验资格。", modifier = Modifier.padding(top = 5.dp))
    // The divider's 12dp vertical padding separates the mode description above from the export and
    // recovery notice below.
    HorizontalDivider(Modifier.padding(vertical = 12.dp))
    // No padding modifier is set here because the divider above already gives the spacing.
    SupportText("保护入口未核验通过时不会启用伪装。资源导出到 Download/MiFitness-DownloadOnly；导出失败时副本留在小米运动健康私有目录，请勿清理其应用数据。停用并重开后恢复原流程。")
}

/**
 * 支持版本与硬件限制说明。
 */
@Composable
private fun ColumnScope.VersionSupportNotice() {
    Text("小米运动健康 3.59.1 / 3.59.2 / 3.61.0（已实测）；其他版本按能力检测", style = COUITheme.textStyles.bodyM)
    SupportText("需要 Android 8.1 及以上、真正支持 Modern API 102 的 LSPosed 框架及远程配置服务。保存确认后须强制停止并重开小米运动健康；配置标记不是实际保护成功证明。按入口能力独立核验，无法确认的能力会跳过；目录与试用仍受原有地区、固件、设备能力和授权规则约束。", modifier = Modifier.padding(top = 5.dp))
    HorizontalDivider(Modifier.padding(vertical = 12.dp))
    Text("不要跨硬件安装表盘", style = COUITheme.textStyles.bodyM)
    SupportText("模块不转换表盘格式。仅下载不代表跨机型兼容；不要使用其他工具把不同硬件的表盘写入手环。", modifier = Modifier.padding(top = 5.dp))
}
