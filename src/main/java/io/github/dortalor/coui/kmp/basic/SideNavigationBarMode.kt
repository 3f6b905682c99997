/*
 * Chooses whether the drawer floats over the content or sits beside it.
 */
package io.github.dortalor.coui.kmp.basic

/**
 * 侧边导航栏的布局模式。
 *
 * - [Overlay]：独占式抽屉——侧栏浮于主内容之上；
 * - [Docked]：并占式抽屉——主栏与侧栏并排。
 */
enum class SideNavigationBarMode {
    Overlay,
    Docked,
}
